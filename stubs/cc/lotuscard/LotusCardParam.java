// Stand-in for the LotusCard reader driver (not served here): the values a call gives or takes.
package cc.lotuscard;

public class LotusCardParam {
    public byte[] arrCardNo = new byte[8];
    public byte[] arrKeys = new byte[64];
    public int nKeysSize = 0;
    public byte[] arrBuffer = new byte[64];
}
