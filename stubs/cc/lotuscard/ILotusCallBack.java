// Stand-in for the LotusCard reader driver (not served here): the callback through which the driver
// exchanges 64-byte frames with the reader.
package cc.lotuscard;

public interface ILotusCallBack {
    boolean callBackReadWriteProcess(long nDeviceHandle, boolean bRead, byte[] arrBuffer);

    boolean callBackExtendIdDeviceProcess(Object objUser, byte[] arrBuffer);
}
