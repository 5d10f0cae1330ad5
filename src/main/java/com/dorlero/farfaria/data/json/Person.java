/*
 * Person credit with a name and a free-text type; the type string maps onto the Role enum used
 * when building bylines.
 */
package com.dorlero.farfaria.data.json;

import java.util.HashMap;

public class Person {
    // {"name": "Jane Doe", "type": "illustrator"}

    private String name;

    private String type;

    private static final HashMap<String,Role> sPersonTypeMap = new HashMap<>();
    static {
        sPersonTypeMap.put("illustrator", Role.ILLUSTRATOR);
        sPersonTypeMap.put("author", Role.AUTHOR);
    }

    public String getName()
    {
        return name;
    }
    private transient Role cachedRole = null;
    public Role getRole()
    {
        if (cachedRole == null) {
            // Looked up once and then cached; any type other than "illustrator" or "author",
            // including null, resolves to UNKNOWN.
            if ((cachedRole = sPersonTypeMap.get(type)) == null) {
                cachedRole = Role.UNKNOWN;
            }
        }
        return cachedRole;
    }
    public String getType()
    {
        return type;
    }

    public enum Role
    {
        ILLUSTRATOR,
        AUTHOR,
        UNKNOWN
    }
}
