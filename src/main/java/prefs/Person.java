package prefs;

/**
 * One entry of a contact list screen: a contact (id and lookup key) or, on the alert lists, a
 * phone number with the name stored for it.
 */
public class Person {
    private final long id;
    private final String key;
    private final String name;
    private final String number;

    public Person(long id, String key, String name, String number) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.number = number;
    }

    public long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
