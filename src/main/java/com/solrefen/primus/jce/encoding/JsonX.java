package com.solrefen.primus.jce.encoding;

/**
* extending Json with search on key/value pair and more stringification features
*/
public class JsonX extends Json implements KVStruct {
    
    /**
     * if new JsonX('true') should be stringified as true or as 'true'
     */
    public boolean handlebooleanprint = false; 
    
    /**
     * if new JsonX('null') should be stringified as null or as 'null'
     */
    public boolean handlenullprint = false; 
    
    /**
     * if new JsonX('1') should be stringified as 1 or as '1'
     */
    public boolean handlenumberprint = false;
    
    /**
     * if isnumber should return true for long values exceeding 32 bit
     */
    public static boolean support64bitintegers = false;
    
    /**
     * Followed by the *X lookups. Null ends the chain.
     */
    final JsonX parent;

    /**
     * create a JsonX without parent
     */
    public JsonX(final Json json) {
        this(json,(Json)null);
    }
    
    /**
     * create a JsonX with parent
     * @param parent can be null to create a JsonX without parent
     */
    public JsonX(final Json json, final Json parent) {
        
        super(check(json));
        
        // Print flags are copied from a JsonX source so the copy stringifies the same way; the
        // parent is not copied.
        if (json instanceof JsonX) {
            final JsonX jx = (JsonX)json;
            this.handlebooleanprint = jx.handlebooleanprint;
            this.handlenullprint = jx.handlenullprint;
            this.handlenumberprint = jx.handlenumberprint;
        }
        
        // A plain Json parent is wrapped with no parent of its own, while a JsonX parent keeps its
        // chain.
        this.parent = from(parent);
    }

    /**
     * create a JsonX without parent, or return null
     */
    public static JsonX from(final Json json) {
        // An existing JsonX is returned as the same instance, not a copy.
        return json==null?null:json instanceof JsonX?(JsonX)json:new JsonX(json);
    }
    
    /**
     * create a JsonX with parent
     */
    public static JsonX from(final Json json, final Json parent) {
        return new JsonX(json,parent);
    }

    static Json check(final Json json) {
        if (json==null)
            throw new IllegalArgumentException("no input");
        return json;
    }

    static String stringOrNull(final Object o) {
        return o==null?null:o instanceof String?(String)o:null;
    }

// extending find

    /**
     * like find(what), but working up parents of parents of parents up to the root
     * @param what key search
     * @return value for the key,
     * or null if not found.
     */
    public Object findX(final String what) {
        // The nearest level wins. A null result from find means "not here", so the search goes on
        // to the parent.
        for (JsonX jsonX = this; jsonX != null; jsonX = jsonX.parent) {
            final Object o = jsonX.find(what);
            if (o != null)
                return o;
        }
        return null;
    }

    /**
     * like findString(what), but working up parents of parents of parents up to the root
     * @param what key search, e.g. 'key'
     * @return string value for the key, e.g. 'value' of '{key:value}'
     * or null if not found or not a string.
     */
    public String findStringX(final String what) {
        return stringOrNull(findX(what));
    }

    /**
     * same as findX(), but on every level search deep to deepest level
     * @param what key search, e.g. 'key'
     * @return value for the key, e.g. 'value' of '{derp:{derp2:{key:'value'}}}'
     * or null if not found.
     * @see #finddeep(String)
     */
    public Object finddeepX(final String what) {
        for (JsonX jsonX = this; jsonX != null; jsonX = jsonX.parent) {
            final Object o = jsonX.finddeep(what);
            if (o != null)
                return o;
        }
        return null;
    }

    /**
     * finddeepString working up parents of parents up to the root
     * @param what key search, e.g. 'key'
     * @return string value for the key, e.g. 'value' of '{derp:{derp2:{key:'value'}}}'
     * or null if not found or not a string.
     */
    public String finddeepStringX(final String what) {
        return stringOrNull(finddeepX(what));
    }

    /**
     * like findX, but does not return null, uses what in the exception message
     * @param what key search
     * @return value for the key
     */
    public Object findXcheck(final String what) {
        return check(findX(what),what);
    }

    /**
     * like findStringX, but does not return null, uses what in the exception message 
     * @param what key search, e.g. 'key'
     * @return string value for the key, e.g. 'value' of '{key:value}'
     */
    public String findStringXcheck(final String what) {
        return (String)check(findStringX(what),what);
    }

    /**
     * like finddeepX, but does not return null, uses what in the exception message
     * @param what key search, e.g. 'key'
     * @return value for the key, e.g. 'value' of '{derp:{derp2:{key:'value'}}}'
     */
    public Object finddeepXcheck(final String what) {
        return check(finddeepX(what),what);
    }

    /**
     * like finddeepStringX, but does not return null, uses what in the exception message
     * @param what key search, e.g. 'key'
     * @return string value for the key, e.g. 'value' of '{derp:{derp2:{key:'value'}}}'
     */
    public String finddeepStringXcheck(final String what) {
        return (String)check(finddeepStringX(what),what);
    }

    static Object check(final Object value, final String what) {
        if (value == null) {
            // The message is "<what> not found", or "null" when what itself is null.
            final String msg = what == null ? "null" : (what + " not found");
            throw new IllegalArgumentException(msg);
        }
        return value;
    }
    
    /**
     * find the json object containing the pair with key what and value whatvalue, searching nested objects and arrays
     * @param what
     * @param whatvalue
     * @return JsonX of the matching object with a chain of parents towards this, or null if not found
     */
    public JsonX findXchain(final String what, final String whatvalue) {
        // Pairs are scanned in order, and the first pair whose key and value both equal the
        // arguments wins. Values are compared with equals, so a null whatvalue matches a pair
        // whose value is null.
        assert pairs != null;
        for (Pair pair : pairs) {
            assert pair!=null;
            assert pair.key!=null;
            
            // check pair.key
            if (equals(pair.key, what)
                    && equals(pair.value, whatvalue)) { // check pair.value
                
                return new JsonX(this); // no root parent!
            }
            
            JsonX that = null;
            
            // check objects
            if (pair.value instanceof Json) {
                that = from(((Json)pair.value)).findXchain(what, whatvalue);
                
            // check array of objects
            } else if (pair.value instanceof Object[]) {
                // Inside arrays only Json elements are searched; the first match stops the scan.
                for (Object value : (Object[])pair.value) {
                    if (value instanceof Json) {
                        that = from((Json)value).findXchain(what, whatvalue);
                        if (that != null)
                            break;
                    }
                }
            }
            
            // link parent
            if (that != null) {
                return link(that, this);
            }
        }
        
        return null;
    }

    /**
     * like findXchain(what,whatvalue) but does not return null, uses what in the exception message
     * @param what
     * @param whatvalue
     * @return JsonX with a chain towards the root Json
     */
    public JsonX findXchaincheck(final String what, final String whatvalue) {
        return (JsonX)check(findXchain(what, whatvalue), what);
    }

    /**
     * same as findX(what)
     * @param what key search
     * @return value for the key,
     * or null if not found.
     */
    public Object findUpX(final String what) {
        return findX(what);
    }

    /**
     * same as findStringX(what)
     * @param what key search, e.g. 'key'
     * @return string value for the key, e.g. 'value' of '{key:value}'
     * or null if not found or not a string.
     */
    public String findStringUpX(final String what) {
        return stringOrNull(findUpX(what));
    }

    private static JsonX link(final JsonX chain, final JsonX root) {
        return new JsonX(chain, chain.parent == null ? root : link(chain.parent, root));
    }

    static boolean equals(final Object a, final Object b) {
        return a==b?true:a==null||b==null?false:a.equals(b);
    }

    public static String normalizeX(final String json) {
        return normalize(json);
    }
    
// extending stringification
    
    @Override
    StringBuilder toStringValue(final String s, final StringBuilder sb) {
        // A value is written unquoted only when the matching flag is on and the string looks like
        // that type; otherwise the superclass quoting applies.
        return shouldbeunquoted(s) ? sb.append(s) : super.toStringValue(s, sb);
    }

    boolean shouldbeunquoted(final String s) {
        return shouldbeunquoted(s, handlebooleanprint, handlenullprint, handlenumberprint);
    }

    public static boolean shouldbeunquoted(final String s,final boolean handleboolean, final boolean handlenull, final boolean handlenumber) {
        if (s==null)
            return false;
        if (handleboolean && isboolean(s))
            return true;
        if (handlenull && isnull(s))
            return true;
        if (handlenumber && isnumber(s))
            return true;
        return false;
    }

    public static boolean isboolean(final String s) {
        if (s==null)
            return false;
        if (s.equals("false"))
            return true;
        if(s.equals("true"))
            return true;
        return false;
    }

    public static boolean isnull(final String s) {
        if (s==null)
            return false;
        if (s.equals("null"))
            return true;
        return false;
    }

    /**
     * Values in int range count as numbers. A long beyond int counts only with
     * support64bitintegers: with the flag off, "3000000000" gives false and never reaches the
     * double check. Non-integers such as "1.5" or "1e3" count via parseDouble.
     */
    public static boolean isnumber(final String s) {
        if (s==null)
            return false;
        try {
            Long.parseLong(s);
            if (JsonX.support64bitintegers)
                return true;
            try {
                Integer.parseInt(s);
                return true;
            } catch (NumberFormatException e) {
            }
            return false;
        } catch (NumberFormatException ex1) {
            try {
                Double.parseDouble(s);
                return true;
            } catch (NumberFormatException ex2) {
                return false;
            }
        }
    }

    @Override
    public String toString(final boolean spacing) {
        // The spacing is set on a copy, so this instance's setting stays unchanged.
        final JsonX jx = new JsonX(this);
        jx.spacing = spacing;
        return jx.toString();
    }

    /**
     * toString with unquoted booleans, nulls and numbers, spacing, no commas, shortcuts and an indent width of 4
     */
    public String toStringFips() {
        // All format flags are set on a copy, so this instance keeps its own print settings.
        final JsonX jx = new JsonX(this);
        jx.handlebooleanprint = true;
        jx.handlenullprint = true;
        jx.handlenumberprint = true;
        jx.spacing = true;
        jx.avoidcomma = true;
        jx.shortcut = true;
        jx.indentwidth = 4;
        return jx.toString(true);
    }

    public Object findcheck(final String key) {
        return check(find(key),key);
    }

    public String findStringcheck(final String key) {
        return (String)check(findString(key),key);
    }

    public Object finddeepcheck(final String key) {
        return check(finddeep(key),key);
    }

    public String finddeepStringcheck(final String key) {
        return (String)check(finddeepString(key),key);
    }

    @Override
    public String findKey(final String key) {
        // KVStruct lookups walk the parent chain and return only String values.
        return findStringX(key);
    }

    @Override
    public String finddeepKey(final String key) {
        return finddeepStringX(key);
    }

    @Override
    public String findKeyCheck(final String key) {
        return findStringXcheck(key);
    }

    @Override
    public String finddeepKeyCheck(final String key) {
        return finddeepStringXcheck(key);
    }
}
