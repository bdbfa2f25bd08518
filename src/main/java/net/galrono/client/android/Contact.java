/*
 * Holds one phone book contact for handing to the native core. The id is fixed at construction,
 * while name, organisation and email start as empty strings rather than null. addNumber fills a
 * map keyed by number, so adding the same number twice keeps one entry carrying the later type.
 */
package net.galrono.client.android;

import java.util.HashMap;
import java.util.Map;

/**
 * A phone book contact as the core reads it. Numbers map each number to its
 * ContactsContract phone type, as the provider stores it.
 */
public class Contact {
    private final String id;
    private String name = "";
    private String organisation = "";
    private String email = "";
    /**
     * getNumbers returns this map itself rather than a copy, so a caller that changes the returned
     * map changes the contact.
     */
    private final HashMap<String, String> numbers = new HashMap<>();

    public Contact(String id) {
        this.id = id;
    }

    public Contact(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrganisation() {
        return organisation;
    }

    public void setOrganisation(String organisation) {
        this.organisation = organisation;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void addNumber(String number, String type) {
        numbers.put(number, type);
    }

    public Map<String, String> getNumbers() {
        return numbers;
    }
}
