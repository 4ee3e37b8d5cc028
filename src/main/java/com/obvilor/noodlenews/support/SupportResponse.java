package com.obvilor.noodlenews.support;

import java.util.List;

/**
 * A message from the studio's support team, with the identifiers (such as gift codes) it carries.
 */
public class SupportResponse {
    public final int id;
    public final String message;
    public final List<String> identifiers;

    public SupportResponse(int id, String message, List<String> identifiers) {
        this.id = id;
        this.message = message;
        this.identifiers = identifiers;
    }
}
