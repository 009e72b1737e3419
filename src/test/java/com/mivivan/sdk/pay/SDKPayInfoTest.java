/*
 * Unit checks of SDKPayInfo's parameter check and its pay-event JSON. Both use a helper that fills
 * only the three fields checkParam is shown to need.
 */
package com.mivivan.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SDKPayInfoTest {

    private static SDKPayInfo complete() {
        SDKPayInfo info = new SDKPayInfo();
        info.setProductId("gem_100");
        info.setCpOrderId("cp-1");
        info.setAmount(499);
        return info;
    }

    @Test
    public void checkParamNeedsProductCpOrderIdAndPositiveAmount() {
        assertTrue(complete().checkParam());
        SDKPayInfo noProduct = complete();
        noProduct.setProductId("");
        SDKPayInfo noCpOrder = complete();
        noCpOrder.setCpOrderId(null);
        SDKPayInfo noAmount = complete();
        noAmount.setAmount(0);
        assertFalse(noProduct.checkParam());
        assertFalse(noCpOrder.checkParam());
        assertFalse(noAmount.checkParam());
    }

    /** The analytics channels getString role_id, price (cents) and product_id: all must be present. */
    @Test
    public void payEventJsonHasPriceInCentsAndRequiredKeysWhenUnset() throws Exception {
        // Amount 499 comes back as the string "499", and role_id, never set, comes back as an
        // empty string, so getString does not throw.
        JSONObject json = new JSONObject(complete().toPayEventJson());
        assertEquals("499", json.getString("price"));
        assertEquals("gem_100", json.getString("product_id"));
        assertEquals("", json.getString("role_id"));
    }
}
