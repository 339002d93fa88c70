package com.torremex.www.kasih;

import com.google.gson.Gson;
import com.torremex.www.kasih.items.Basket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BasketTest {
    @Test
    public void storedBasketReadsBackItsLines() {
        String json = "{\"BasketItems\":[{\"ItemId\":\"4\",\"ItemName\":\"Falafel\",\"ItemQuantity\":\"2\",\"ItemTotalPrice\":\"3.5\","
                + "\"itemOptions\":[{\"optionId\":\"9\",\"optionName\":\"Spicy\",\"optionPrice\":\"0.25\",\"optionParentId\":\"3\"}]}]}";
        Basket basket = new Gson().fromJson(json, Basket.class);
        assertEquals(1, basket.getBasketItems().size());
        assertEquals("Falafel", basket.getBasketItems().get(0).getItemName());
        assertEquals("2", basket.getBasketItems().get(0).getItemQuantity());
        assertEquals("Spicy", basket.getBasketItems().get(0).getItemOptions().get(0).getOptionName());
    }
}
