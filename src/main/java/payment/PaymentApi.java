/*
 * Sends charge and order-status requests to a payment server over HTTP and decodes their binary
 * replies. charge validates its required arguments, encodes number and psw with xorHexEncode,
 * joins the fields into an ampersand-separated body and hands a 200 reply to parseChargeResponse;
 * checkOrder sends a GET carrying the order id and decodes the reply with parseQueryResponse2.
 * Both report every local failure as a String array whose first element is "-1" instead of
 * throwing.
 */
package payment;

import http.HttpRequest;
import http.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Has no fields, so calls share no state and may come in any order.
 */
public final class PaymentApi {

    /**
     * Failures return three elements, {"-1", reason, third}, with third null only for a parameter
     * error; success returns the seven decoded reply fields.
     */
    public static String[] charge(String merchantId, String appId, String orderId,
                                  String amount, String goodsType, String number,
                                  String psw, String url, boolean isUtf8, String requestMethod) {
        // 检查参数
        if (merchantId == null || merchantId.equals("")) return new String[]{"-1", "params error", null};
        if (appId      == null || appId.equals(""))      return new String[]{"-1", "params error", null};
        if (number     == null || number.equals(""))     return new String[]{"-1", "params error", null};
        if (psw        == null || psw.equals(""))        return new String[]{"-1", "params error", null};

        if (url == null || url.equals("")) url = "https://203.0.113.10:8081/pay/largecharge.do";

        // 对某些字段做一次简单的加密
        number = xorHexEncode(number);
        // From here on only the encoded forms of number and psw are used.
        psw    = xorHexEncode(psw);

        // 组装参数
        StringBuffer bodyBuff = new StringBuffer();
        // The body is positional with only goodsType named: merchant M, app A, order O, amount 5,
        // goodsType g and encoded values N and P give M&A&O&5&goodsType=g&N&P.
        bodyBuff.append(merchantId + "").append("&");
        bodyBuff.append(appId      + "").append("&");
        bodyBuff.append(orderId    + "").append("&");
        bodyBuff.append(amount     + "").append("&");
        bodyBuff.append("");
        bodyBuff.append("goodsType=" + goodsType).append("&");
        bodyBuff.append(number     + "").append("&");
        bodyBuff.append(psw        + "");
        bodyBuff.append("");

        String param = bodyBuff.toString();

        // header
        Hashtable header = new Hashtable();
        header.put("Content-Type", "application/x-www-form-urlencoded");

        // getBytes uses the platform default charset, so non-ASCII values depend on the device
        // encoding.
        HttpRequest request = new HttpRequest(url, requestMethod, param.getBytes(), header);

        HttpResponse response = null;
        try {
            // Any exception from the HTTP layer becomes a failure array carrying the exception
            // text.
            response = (HttpRequest.execute(request, isUtf8, null));
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"-1", e.toString(), "-1"};
        }

        if (response == null) {
            return new String[]{"-1", "Response==null", "-1"};
        }
        // Only status 200 with a body is decoded; otherwise the status code becomes the reason.
        if (response.getResponseCode() != 200 || response.getData() == null) {
            return new String[]{"-1", "ResponseCode==" + response.getResponseCode(), "-1"};
        }

        // 处理响应数据
        byte[] data = response.getData();

        return parseChargeResponse(data);
    }

    /**
     * Returns {"-1", reason} on an empty orderId or a failed request, otherwise the decoded status
     * and message.
     */
    public static String[] checkOrder(String orderId, String url, boolean isUtf8) {
        if (orderId == null || orderId.equals("")) {
            return new String[]{"-1", "orderId is null"};
        }
        if (url == null || url.equals("")) url = "http://203.0.113.10:8081/pay/largecheck.do";

        // The order id is appended unencoded, e.g. url U and order 42 give U?payid=42.
        url = url + "?payid=" + orderId;

        HttpRequest request = new HttpRequest(url, "GET", (byte[]) null, (Hashtable) null);

        HttpResponse response = null;
        try {
            response = HttpRequest.execute(request, isUtf8, null);
        } catch (Exception e) {
            e.printStackTrace();
            return new String[]{"-1", e.toString()};
        }

        if (response == null) {
            return new String[]{"-1", "Response==null"};
        }
        if (response.getResponseCode() != 200 || response.getData() == null) {
            return new String[]{"-1", "ResponseCode==" + response.getResponseCode()};
        }

        // 处理响应数据
        byte[] data = response.getData();
        return parseQueryResponse2(data);
    }

    /**
     * Reads a big-endian int and then six strings in DataInputStream's UTF format, a two-byte
     * length followed by modified UTF-8, in this fixed order. A short reply throws EOFException,
     * which is an IOException, so the caller gets the seven-element error array instead of partial
     * fields.
     */
    private static String[] parseChargeResponse(byte data[]) {
        int code;
        String payid, developCode, developMessage, defineCode, defineMessage, developPayid;

        ByteArrayInputStream bis = null;
        DataInputStream      dis = null;

        try {
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);

            code           = dis.readInt();
            payid          = dis.readUTF();
            developCode    = dis.readUTF();
            developMessage = dis.readUTF();
            defineCode     = dis.readUTF();
            defineMessage  = dis.readUTF();
            developPayid   = dis.readUTF();

            bis.close();
            dis.close();
        } catch (IOException e) {
            return new String[]{"-1", "parseCharegeResponse() ERR:" + e.toString(), "-1", "-1", "-1", "-1", "-1"};
        }

        return new String[]{
            Integer.toString(code),
            payid,
            developCode,
            developMessage,
            defineCode,
            defineMessage,
            developPayid
        };
    }

    /**
     * Same encoding as the charge reply, but only an int status followed by one string message.
     */
    private static String[] parseQueryResponse2(byte[] data) {
        ByteArrayInputStream bis = null;
        DataInputStream      dis = null;
        int status;
        String message;

        try {
            bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            status = dis.readInt();
            message = dis.readUTF();
            bis.close();
            dis.close();
        } catch (IOException e) {
            return new String[]{"-1", "parseQueryResponse() ERR:" + e.toString()};
        }

        // 返回订单支付状态
        return new String[] {Integer.toString(status), message};
    }

    /**
     * 加密：逐个字节与密钥异或后转为两位十六进制字符串
     */
    private static String xorHexEncode(String src) {
        String key = "";
        if (src == null || src.equals("") || key.equals("")) return null;

        byte[] b = new byte[src.length()];
        String hs = "";
        String stmp = null;
        int key_idx = 0;

        // The cast keeps each char's low eight bits, and key_idx wraps to zero at the key's length
        // so the key repeats over longer input.
        for (int n = 0; n < src.length(); n++) {
            byte bb = (byte) (src.charAt(n));
            if (key_idx == key.length()) key_idx = 0;
            bb = (byte) (bb ^ key.charAt(key_idx));	// b[n]^key
            b[n] = bb;
            // toHexString gives one digit below 16, so the padding turns a byte of 10 into "0a".
            stmp = Integer.toHexString(b[n]);
            while (stmp.length() < 2) stmp = "0" + stmp;
            hs = hs + stmp;
            key_idx++;
        }

        return hs;
    }

}
