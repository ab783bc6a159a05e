/*
 * Behaves exactly as FixColorMapShader; only the type and constructor are added.
 */
package gis.shader;

public class BTTargetDiameterMapShader extends FixColorMapShader {
    public BTTargetDiameterMapShader(String name) {
        super(name);
    }
}
