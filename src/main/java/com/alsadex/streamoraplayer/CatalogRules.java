/*
 * Static row checks for the catalogue: spotting account-information label rows and comparing
 * trimmed group names.
 */
package com.alsadex.streamoraplayer;

final class CatalogRules {
    private CatalogRules() {}

    static boolean accountLabel(String value) {
        if (value == null) return false;
        if (value.length() > 100) return false;
        // Only letters a–z survive lowercasing, so "Account Information:" becomes
        // accountinformation; a 19th letter returns false early.
        StringBuilder letters = new StringBuilder(18);
        for (int i = 0; i < value.length(); i++) {
            char lower = Character.toLowerCase(value.charAt(i));
            if (lower >= 'a' && lower <= 'z') {
                if (letters.length() == 18) return false;
                letters.append(lower);
            }
        }
        String word = letters.toString();
        return word.equals("accountinformation") || word.equals("accoutinformation");
    }

    static boolean accountEntry(String[] row) {
        return row != null && (row.length > 1 && (accountLabel(row[0]) || accountLabel(row[1])));
    }

    static String groupKey(String value) {
        return value == null ? "" : value.trim();
    }

    static boolean matchesGroup(String selected, String rowGroup) {
        // A null selection matches every row; a null row group compares as an empty key.
        return selected == null || selected.equals(groupKey(rowGroup));
    }
}
