package com.lannoren.appmakerstorenative.data.entity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Body of the cart update sent from the order form.
 */
public class TakeAwayUpdateCartEntity {
    public Cart cart = new Cart();

    public static class Cart {
        public String deliveryType;
        public DeliveryLocation deliveryLocation;
        public Long discountId;
        public String fromUser;
        public Quantities quantities = new Quantities();
        // drop-down id -> option id
        public Map<String, Long> options;
        // custom field id -> value
        public Map<String, String> customFields;

        public void addOption(long dropDownId, long optionId) {
            if (options == null) {
                options = new LinkedHashMap<>();
            }
            options.put(Long.toString(dropDownId), optionId);
        }

        public void addCustomField(Long fieldId, String value) {
            if (customFields == null) {
                customFields = new LinkedHashMap<>();
            }
            customFields.put(String.valueOf(fieldId), value);
        }
    }

    /**
     * Item id -> quantity, by kind of line.
     */
    public static class Quantities {
        public Map<String, Integer> sizes;
        public Map<String, Integer> products;
        public Map<String, Integer> subProducts;
    }
}
