package gis.map;

/**
 * A Shader that also takes new key-value entries through put.
 */
public interface MapShader extends Shader
{
    /**
     * Hängt ein neues Objekt an diesen Shader an. 
     * (nur wenn Shader veränerbar ist)
     * @param key
     * @param val
     * @return 
     */
    public Object put(Object key, Object val);
}
