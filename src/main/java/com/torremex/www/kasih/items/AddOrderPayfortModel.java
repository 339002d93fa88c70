package com.torremex.www.kasih.items;

import c.c.b.v.a_2;
import c.c.b.v.c_2;

import java.util.List;

/**
 * Every field is a wrapper type, so unset values read as null; getIsSucceeded must be null-checked
 * before unboxing.
 */
public class AddOrderPayfortModel
{

    @a_2
    @c_2("CustomerEmail")
    private String customerEmail;
    @a_2
    @c_2("Errors")
    private List<Errors> errors = null;
    @a_2
    @c_2("IsSucceeded")
    private Boolean isSucceeded;
    @a_2
    @c_2("OrderId")
    private Integer orderId;
    @a_2
    @c_2("OrderPossibilityResult")
    private OrderPossibilityResult orderPossibilityResult;
    @a_2
    @c_2("PaymentToken")
    private String paymentToken;

    public List<Errors> getErrors() {
        return errors;
    }

    public Boolean getIsSucceeded() {
        return isSucceeded;
    }

    public OrderPossibilityResult getOrderPossibilityResult() {
        return orderPossibilityResult;
    }
}
