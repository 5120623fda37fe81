package com.lannoren.appmakerstorenative.gadgets.about_us;

/**
 * Turns a contact value into a URI for ACTION_VIEW. Constants are named as the contact types.
 */
public enum ContactsValueNormalizer {
    phone {
        @Override
        public String normalize(String value) {
            // Keeps digits and a leading plus, e.g. "+1 (555) 010-99" gives "tel:+155501099".
            return "tel:" + value.trim().replaceAll("(?!^\\+)[^0-9]", "");
        }
    },
    email {
        @Override
        public String normalize(String value) {
            return "mailto:" + value.trim();
        }
    },
    link {
        @Override
        public String normalize(String value) {
            String link = value.trim();
            return link.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? link : "http://" + link;
        }
    };

    public abstract String normalize(String value);
}
