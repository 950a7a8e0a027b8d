// Stand-in for the hotel server (not on this machine): the api-boot paths the app calls, served on
// 127.0.0.1 from memory. Payment is not rebuilt: a check-in, renewal or extra charge answers with a
// payment page URL and nothing pays it. Faces are checked with the face engine stand-in.
package server

import com.baidu.idl.main.facesdk.FaceFeature
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Locale
import javax.imageio.ImageIO

/**
 * Serves the app's api-boot calls from in-memory lists of houses, orders, cleaners and clean
 * orders. handle parses the query and JSON body, and answer dispatches by path while holding the
 * object's lock, so the handlers touch the shared lists one at a time. Replies are maps with code
 * 200 through ok or code 500 through refuse, plus a message. start must run before the app calls,
 * and reset clears all state between uses.
 */
class House(
    val id: String, val boardNumber: String, val houseNumber: String, val type: String,
    val deposit: Int, val price: Int, val faceSerializable: String = "licence-$id"
) {
    /** Prices of single nights (yyyy-MM-dd), where they differ from price. */
    val prices = HashMap<String, Int>()
}

class Guest(val guestName: String, val idNumber: String, val memberMobile: String, val sex: String,
            val nationality: String, val idCardPhoto: String)

class Order(
    val id: String, val houseId: String, val idNumber: String, var guestName: String, var memberMobile: String,
    var checkInTime: String, var departureTime: String, var houseCharge: Long, var deposit: Int,
    var orderStatus: String, var doorCode: String = ""
) {
    val guests = mutableListOf<Guest>()
    /** Each amount asked or refunded: (kind, amount, payment method); none is ever paid here. */
    val consumptions = mutableListOf<Triple<String, Long, String>>()
}

class Cleaner(val name: String, val code: String, val photo: String, val boardNumbers: List<String>)

class CleanOrder(val id: String, val houseId: String, val orderId: String, var cleanStatus: String, var cleanBy: String = "")

object HotelServer {
    const val BOOKED = "1"
    const val STAYING = "2"
    const val CHECKED_OUT = "3"
    const val TIMEOUT_FEE_PER_HOUR = 20L

    private val gson = Gson()
    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private var server: HttpServer? = null
    private var counter = 0

    val houses = mutableListOf<House>()
    val orders = mutableListOf<Order>()
    val cleaners = mutableListOf<Cleaner>()
    val cleanOrders = mutableListOf<CleanOrder>()
    /** Set to play a server in error: every call then answers HTTP 500 with no body. */
    @Volatile
    var failing = false
    /** IoT identities by board number: productKey, deviceName, deviceSecret. */
    val iotIdentities = HashMap<String, Triple<String, String, String>>()

    /** Starts once, on a free port of this machine, and points the app at it (api.url); gives the URL. */
    @Synchronized
    fun start(): String {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                createContext("/api-boot/") { exchange -> handle(exchange) }
                start()
            }
            System.setProperty("api.url", "http://127.0.0.1:${server!!.address.port}/api-boot/")
        }
        return System.getProperty("api.url")
    }

    @Synchronized
    fun reset() {
        houses.clear(); orders.clear(); cleaners.clear(); cleanOrders.clear(); iotIdentities.clear(); failing = false
    }

    fun nextId(prefix: String): String = synchronized(this) { "$prefix${++counter}" }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api-boot/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (failing) return exchange.sendResponseHeaders(500, -1).also { exchange.close() }
        val json = if (body.isBlank()) JsonObject() else JsonParser().parse(body).asJsonObject
        val answer = synchronized(this) { answer(path, query, json) }
        val bytes = gson.toJson(answer).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(path: String, query: Map<String, String>, json: JsonObject): Map<String, Any?> = when (path) {
        "selfService/registerMachine/queryByBoard" -> queryByBoard(query["boardNumber"])
        "deviceIot/deviceIot/getDeviceIotInfo" -> iotInfo(query["boardNumber"])
        "selfService/registerMachine/subscribeList" -> subscribeList(query["idNumber"], query["houseId"], query["orderStatus"])
        "selfService/registerMachine/verificationTime" -> verificationTime(json)
        "selfService/registerMachine/checkIn" -> checkIn(json)
        "selfService/registerMachine/houseStay" -> houseStay(json)
        "selfService/registerMachine/verificationTimeout" -> verificationTimeout(query["id"])
        "selfService/registerMachine/checkOut" -> checkOut(json)
        "selfService/registerMachine/getInvoiceOrderList" -> invoices(str(json, "idNumber"))
        "house/houseCodeOpen/checkByBoardNumber" -> openByCode(query["boardNumber"], query["code"])
        "house/houseUserCodeOpen/checkOpenCode" -> openByCleanerCode(query["boardNumber"], query["code"])
        "selfService/registerMachine/openDoor" -> openByFace(str(json, "boardNumber"), str(json, "image"))
        "selfService/registerMachine/getCleanOrder" -> cleanOrderByFace(str(json, "boardNumber"), str(json, "image"))
        "selfService/registerMachine/addCleanRecord" -> startCleaning(str(json, "orderId"), str(json, "cleanBy"))
        "selfService/registerMachine/finishCleanOrder" -> finishCleaning(query["houseId"])
        else -> refuse("接口不存在: $path")
    }

    private fun queryByBoard(board: String?): Map<String, Any?> {
        val house = houses.firstOrNull { it.boardNumber == board } ?: return refuse("设备未注册，请扫码注册")
        return ok(mapOf("deviceCode" to board, "faceSerializable" to house.faceSerializable, "id" to house.id,
            "houseNumber" to house.houseNumber, "modalId_dictText" to house.type, "deposit" to house.deposit))
    }

    private fun iotInfo(board: String?): Map<String, Any?> {
        val identity = iotIdentities[board] ?: return refuse("该设备没有物联信息")
        return ok(mapOf("productKey" to identity.first, "deviceName" to identity.second, "deviceSecret" to identity.third))
    }

    private fun subscribeList(idNumber: String?, houseId: String?, status: String?): Map<String, Any?> {
        val list = orders.filter { it.idNumber == idNumber && it.houseId == houseId && it.orderStatus == status }
        return mapOf("code" to 200, "message" to "操作成功", "success" to true,
            "timestamp" to System.currentTimeMillis().toString(), "result" to list.map { result(it) })
    }

    /** Prices each night of the stay and says whether another stay already holds one of them. */
    private fun verificationTime(json: JsonObject): Map<String, Any?> {
        val house = houses.firstOrNull { it.id == str(json, "houseId") } ?: return refuse("房间不存在")
        val begin = time.parse(str(json, "checkInTime"))
        val end = time.parse(str(json, "departureTime"))
        if (!end.after(begin)) return refuse("离店时间必须晚于入住时间")
        val prices = nights(begin, end).map { night ->
            mapOf("createBy" to "", "createTime" to "", "delFlag" to 0, "houseDate" to night, "houseId" to house.id,
                "id" to "${house.id}-$night", "price" to (house.prices[night] ?: house.price), "updateBy" to "", "updateTime" to "")
        }
        val taken = taken(house.id, str(json, "checkInTime"), str(json, "departureTime"), null)
        return ok(mapOf("priceList" to prices, "sumPrice" to prices.sumOf { it["price"] as Int },
            "isRepeat" to if (taken) "1" else "0"), if (taken) "该时间段房间已被预订" else "操作成功")
    }

    /** A booked order (id given) or a new stay (no id) becomes a stay with its guests. */
    private fun checkIn(json: JsonObject): Map<String, Any?> {
        val house = houses.firstOrNull { it.id == str(json, "houseId") } ?: return refuse("房间不存在")
        val guests = json.getAsJsonArray("guestInfoList").map { it.asJsonObject }.map {
            Guest(str(it, "guestName"), str(it, "idNumber"), str(it, "memberMobile"), str(it, "sex"),
                str(it, "nationality"), str(it, "idCardPhoto"))
        }
        if (guests.isEmpty()) return refuse("没有入住人")
        val checkIn = str(json, "checkInTime")
        val departure = str(json, "departureTime")
        val booked = orders.firstOrNull { it.id == str(json, "id") && it.orderStatus == BOOKED }
        val order = if (str(json, "id").isEmpty()) {
            if (taken(house.id, checkIn, departure, null)) return refuse("该时间段房间已被预订")
            // For a new stay, the last guest in the list becomes the order's main guest.
            val main = guests.last()
            Order(nextId("order"), house.id, main.idNumber, main.guestName, main.memberMobile, checkIn, departure,
                json.get("houseCharge").asLong, json.get("deposit").asInt, STAYING).also { orders.add(it) }
        } else {
            booked ?: return refuse("订单不存在或已入住")
        }
        order.orderStatus = STAYING
        order.memberMobile = guests.last().memberMobile
        // The door code always has six digits: mod gives 0..899999 even for a negative hashCode,
        // so adding 100000 yields 100000..999999.
        order.doorCode = (100000 + (order.id + checkIn).hashCode().mod(900000)).toString()
        order.guests.clear()
        order.guests.addAll(guests)
        val consumption = json.getAsJsonObject("consumptionInfo")
        return askPayment(order, "checkIn", consumption.get("amount").asLong, str(consumption, "paymentMethod"))
    }

    /** Extends a stay to the new departure time. */
    private fun houseStay(json: JsonObject): Map<String, Any?> {
        val order = orders.firstOrNull { it.id == str(json, "id") && it.orderStatus == STAYING } ?: return refuse("没有找到在住订单")
        val departure = str(json, "departureTime")
        if (!time.parse(departure).after(time.parse(order.departureTime))) return refuse("续住日期必须晚于离店日期")
        if (taken(order.houseId, order.departureTime, departure, order.id)) return refuse("该时间段房间已被预订")
        order.departureTime = departure
        order.houseCharge += json.get("houseCharge").asLong
        val consumption = json.getAsJsonObject("consumptionInfo")
        return askPayment(order, "houseStay", consumption.get("amount").asLong, str(consumption, "paymentMethod"))
    }

    /** The timeout fee for each hour begun past departure, and what is owed or refunded against the deposit. */
    private fun verificationTimeout(id: String?): Map<String, Any?> {
        val order = orders.firstOrNull { it.id == id } ?: return refuse("订单不存在")
        val late = System.currentTimeMillis() - time.parse(order.departureTime).time
        // Each hour begun counts as a whole hour. For example, 61 minutes late (3,660,000 ms)
        // rounds up to 2 hours, a fee of 40. With a deposit of 100, that refunds 60 and asks for
        // nothing extra.
        val fee = if (late > 0) (late + 3_599_999) / 3_600_000 * TIMEOUT_FEE_PER_HOUR else 0L
        return ok(mapOf("additionalRevenue" to maxOf(0L, fee - order.deposit), "deposit" to order.deposit.toString(),
            "isTimeout" to if (fee > 0) "1" else "0", "refundment" to maxOf(0L, order.deposit - fee), "timeoutFee" to fee))
    }

    /** Checks a stay out: type 1 asks the extra charge, type 2 refunds. */
    private fun checkOut(json: JsonObject): Map<String, Any?> {
        val order = orders.firstOrNull { it.id == str(json, "id") && it.orderStatus == STAYING } ?: return refuse("没有找到在住订单")
        val consumption = json.getAsJsonObject("consumptionInfo")
        val amount = consumption.get("amount").asLong
        order.orderStatus = CHECKED_OUT
        cleanOrders.add(CleanOrder(nextId("clean"), order.houseId, order.id, "0"))
        return if (str(consumption, "incomeAndExpenditureType") == "1") {
            askPayment(order, "checkOut", amount, str(consumption, "paymentMethod"))
        } else {
            order.consumptions.add(Triple("refund", amount, str(consumption, "paymentMethod")))
            ok("", "退房成功")
        }
    }

    private fun invoices(idNumber: String): Map<String, Any?> {
        val list = orders.filter { it.idNumber == idNumber && it.orderStatus != BOOKED }.map { order ->
            val house = houses.first { it.id == order.houseId }
            mapOf("additionalRevenue" to 0, "checkInTime" to order.checkInTime, "collectMoney" to order.houseCharge + order.deposit,
                "departureTime" to order.departureTime, "deposit" to order.deposit, "houseCharge" to order.houseCharge,
                "houseId" to house.id, "houseNumber" to house.houseNumber, "id" to order.id,
                "modalIdDictText" to house.type, "refundment" to 0)
        }
        return mapOf("code" to 200, "message" to "操作成功", "result" to list, "salt" to 0, "signature" to "",
            "success" to true, "timestamp" to System.currentTimeMillis())
    }

    private fun openByCode(board: String?, code: String?): Map<String, Any?> {
        val house = houses.firstOrNull { it.boardNumber == board } ?: return refuse("设备未注册")
        val open = orders.any { it.houseId == house.id && it.orderStatus == STAYING && it.doorCode == code }
        return if (open) ok(mapOf("code" to 200, "message" to "开门成功"), "开门成功") else refuse("密码错误")
    }

    private fun openByCleanerCode(board: String?, code: String?): Map<String, Any?> =
        if (cleaners.any { it.code == code && board in it.boardNumbers }) ok(null, "开门成功") else refuse("保洁密码错误")

    private fun openByFace(board: String, image: String): Map<String, Any?> {
        val house = houses.firstOrNull { it.boardNumber == board } ?: return refuse("设备未注册")
        val face = feature(image) ?: return refuse("未检测到人脸")
        val guest = orders.filter { it.houseId == house.id && it.orderStatus == STAYING }.flatMap { it.guests }
            .firstOrNull { sameFace(face, it.idCardPhoto) }
        return if (guest != null) ok(null, "欢迎 ${guest.guestName}") else refuse("未找到入住信息，无权开门")
    }

    private fun cleanOrderByFace(board: String, image: String): Map<String, Any?> {
        val house = houses.firstOrNull { it.boardNumber == board } ?: return refuse("设备未注册")
        val face = feature(image) ?: return refuse("未检测到人脸")
        val cleaner = cleaners.firstOrNull { board in it.boardNumbers && sameFace(face, it.photo) } ?: return refuse("不是本房间的保洁人员")
        val clean = cleanOrders.firstOrNull { it.houseId == house.id && it.cleanStatus != "2" } ?: return refuse("没有打扫任务")
        val order = orders.firstOrNull { it.id == clean.orderId }
        return ok(mapOf("checkInTime" to order?.checkInTime.orEmpty(), "departureTime" to order?.departureTime.orEmpty(),
            "houseNumber" to house.houseNumber, "cleanBy" to cleaner.name, "houseId" to house.id, "id" to clean.id,
            "cleanStatus" to clean.cleanStatus))
    }

    private fun startCleaning(id: String, cleanBy: String): Map<String, Any?> {
        val clean = cleanOrders.firstOrNull { it.id == id && it.cleanStatus == "0" } ?: return refuse("没有待打扫的任务")
        clean.cleanStatus = "1"
        clean.cleanBy = cleanBy
        return ok("", "开始打扫")
    }

    private fun finishCleaning(houseId: String?): Map<String, Any?> {
        val clean = cleanOrders.firstOrNull { it.houseId == houseId && it.cleanStatus == "1" } ?: return refuse("没有正在打扫的任务")
        clean.cleanStatus = "2"
        return ok("", "打扫完成")
    }

    private fun askPayment(order: Order, kind: String, amount: Long, method: String): Map<String, Any?> {
        order.consumptions.add(Triple(kind, amount, method))
        return ok("${System.getProperty("api.url")}pay/html/index?orderId=${order.id}&amount=$amount&method=$method", "请支付")
    }

    /**
     * Two stays clash only when each starts before the other ends, so a stay leaving at 12:00 and
     * one arriving at 12:00 that day do not clash. The order named by except is skipped, which
     * lets a stay be extended past its own departure.
     */
    private fun taken(houseId: String, from: String, to: String, except: String?): Boolean = orders.any {
        it.houseId == houseId && it.id != except && (it.orderStatus == BOOKED || it.orderStatus == STAYING) &&
            time.parse(it.checkInTime).before(time.parse(to)) && time.parse(from).before(time.parse(it.departureTime))
    }

    private fun nights(begin: java.util.Date, end: java.util.Date): List<String> {
        val calendar = Calendar.getInstance().apply { this.time = day.parse(day.format(begin)) }
        val last = day.format(end)
        val list = mutableListOf<String>()
        // The yyyy-MM-dd strings sort like dates, and the begin time is cut to its day. The
        // departure day itself is not counted: a stay from the 1st at 14:00 to the 3rd at 12:00
        // gives two nights, the 1st and the 2nd.
        while (day.format(calendar.time) < last) {
            list.add(day.format(calendar.time))
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return list
    }

    fun result(order: Order): Map<String, Any?> {
        val house = houses.first { it.id == order.houseId }
        val nights = nights(time.parse(order.checkInTime), time.parse(order.departureTime)).size
        return mapOf("additionalRevenue" to "0", "checkInTime" to order.checkInTime,
            "collectMoney" to (order.houseCharge + order.deposit).toString(), "departureTime" to order.departureTime,
            "deposit" to order.deposit.toString(), "guestName" to order.guestName, "houseCharge" to order.houseCharge,
            "houseId" to house.id, "houseNumber" to house.houseNumber, "houseType" to house.type, "id" to order.id,
            "memberMobile" to order.memberMobile, "modalIdDictText" to house.type, "nightOrMinuteNumber" to nights.toString(),
            "orderStatus" to order.orderStatus, "guestQuantity" to maxOf(1, order.guests.size).toString())
    }

    private fun feature(base64: String): FloatArray? {
        if (base64.isEmpty()) return null
        val image = ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))) ?: return null
        val grey = ByteArray(image.width * image.height) {
            val rgb = image.getRGB(it % image.width, it / image.width)
            (((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000).toByte()
        }
        return FaceFeature().feature(grey, image.width, image.height)
    }

    private fun sameFace(face: FloatArray, photo: String): Boolean {
        val other = feature(photo) ?: return false
        return FaceFeature().compare(face, other) >= 80f
    }

    private fun str(json: JsonObject, name: String): String =
        json.get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun ok(result: Any?, message: String = "操作成功"): Map<String, Any?> =
        mapOf("code" to 200, "message" to message, "result" to result)

    private fun refuse(message: String): Map<String, Any?> = mapOf("code" to 500, "message" to message, "result" to null)
}
