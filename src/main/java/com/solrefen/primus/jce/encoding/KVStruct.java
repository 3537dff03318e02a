package com.solrefen.primus.jce.encoding;

/**
 * key/value pair interface
 */
public interface KVStruct {
    
    /**
     * search key
     * @param key key to search, which is normally unique 
     * @return null if not found, or first value for given key
     */
    public String findKey(String key);
    
    /**
     * nested search key
     * @param key key to search deep, which is normally unique 
     * @return null if not found, or first value for given key
     */
    public String finddeepKey(String key);

    /**
     * search key
     * @param key key to search, which is normally unique 
     * @return first value for given key; throws an exception instead of returning null if not found
     */
    public String findKeyCheck(String key);
    
    /**
     * nested search key
     * @param key key to search deep, which is normally unique
     * @return first value for given key; throws an exception instead of returning null if not found
     */
    public String finddeepKeyCheck(String key);
}
