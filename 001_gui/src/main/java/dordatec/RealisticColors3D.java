package dordatec;

import org.jogamp.vecmath.Color3f;

/**
 * Class to create and manage the colours of trees from species and crown types.
 */
public class RealisticColors3D {
    
    /**
     * Utility method to produce colour values.
     * @param species of the asked tree.
     * @param crowntype of the asked tree.
     * @return a color3f instance with the crown color.
     */
    public static Color3f getCrownColor(int species, int crowntype) {
        // A new instance is returned on every call, so callers may change it freely. x, y and z
        // are red, green and blue in 0..1.
        Color3f result = new Color3f();
        
        // This test comes first, so species 999 gets this colour for every crown type.
        if (species==999) {
            result.x = 0.2f;
            result.y = 0.5f;
            result.z = 0.2f;
            return result;
        }
        
        // Crown type 1 has its own table and always returns inside this block. Every other crown
        // type falls through to the tests below.
        if (crowntype==1) {
            if (species==511) {
                result.x = 0.3f;
                result.y = 0.6f;
                result.z = 0.3f;
                return result;
            }
            
            // Species ranges are inclusive at both ends.
            if (species>=810 && species<=814) {
                result.x = 0.5f;
                result.y = 0.9f;
                result.z = 0.0f;
                return result;
            }
            
            if (species==521) {
                result.x = 0.3f;
                result.y = 0.6f;
                result.z = 0.4f;
                return result;
            }
            result.x = 0.3f;
            result.y = 0.5f;
            result.z = 0.3f;
            return result;
        }
        
        // These rules apply only when crowntype is not 1.
        if (species==211 || species==221) {
            result.x = 0.4f;
            result.y = 0.8f;
            result.z = 0.0f;
            return result;
        }
        
        if (species>=411 && species<=414) {
            result.x = 0.6f;
            result.y = 0.9f;
            result.z = 0.0f;
            return result;
        }
        
        result.x = 0.2f;
        result.y = 0.7f;
        result.z = 0.0f;
        return result;
    }
    
    /**
     * Utility method to produce colour values.
     * @param species of the asked tree.
     * @param crowntype of the asked tree.
     * @return a color3f instance with the trunk color.
     */
    public static Color3f getTrunkColor(int species, int crowntype) {
        // A new instance is returned on every call. Unlike the crown colour, species 999 has no
        // special case here and follows the crown type rules.
        Color3f result = new Color3f();
        
        if (crowntype==1) {
            if (species>=810 && species<=814) {
                result.x = 0.5f;
                result.y = 0.35f;
                result.z = 0.35f;
                return result;
            }
            
            if (species==521) {
                result.x = 0.4f;
                result.y = 0.45f;
                result.z = 0.25f;
                return result;
            }
            
            result.x = 0.4f;
            result.y = 0.3f;
            result.z = 0.2f;
            return result;
        }
        
        // Near-white trunks for this inclusive species range, but only when crowntype is not 1.
        if (species>=411 && species<=414) {
            result.x = 0.99f;
            result.y = 0.99f;
            result.z = 0.99f;
            return result;
        }
        
        if (species==311 || (species>=320 && species<=323)) {
            result.x = 0.45f;
            result.y = 0.53f;
            result.z = 0.35f;
            return result;
        }
        
        result.x = 0.4f;
        result.y = 0.45f;
        result.z = 0.4f;
        return result;
    }
    
}
