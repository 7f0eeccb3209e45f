/*
 * Calls PaymentApi.charge and checkOrder against a StubServer that is started afresh for each test
 * on a free port. Because each server starts with no orders, the first charge in a test gets payid
 * P1.
 */
package payment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.StubServer;

public class PaymentApiTest {
    private StubServer stub;
    private String base;

    @Before
    public void startStub() throws Exception {
        stub = StubServer.start(0);
        base = "http://127.0.0.1:" + stub.port() + "/pay/";
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    private String[] charge(String merchantId) {
        return PaymentApi.charge(merchantId, "0", "o1", "200", "6", "1234567890", "4321",
                base + "largecharge.do", false, "POST");
    }

    @Test
    public void chargeWithCardParsesTheUnpaidAnswerIntoSevenFields() {
        assertArrayEquals(new String[] {"0", "P1", "0", "unpaid", "0", "unpaid", "o1"}, charge("0104"));
    }

    @Test
    public void chargeWithoutMerchantIdAnswersParamsErrorWithoutRequest() {
        // An empty merchant id is refused inside PaymentApi, so the server records no request at
        // all.
        assertEquals("params error", charge("")[1]);
        assertTrue(stub.requests.isEmpty());
    }

    @Test
    public void checkOrderGetsTheUnpaidStatus() {
        String payid = charge("0104")[1];
        assertArrayEquals(new String[] {"0", "unpaid"}, PaymentApi.checkOrder(payid, base + "largecheck.do", false));
    }
}
