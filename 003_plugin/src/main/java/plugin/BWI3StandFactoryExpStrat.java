/*
 * Declares an empty class in the plugin package, with no members.
 */
package plugin;

public class BWI3StandFactoryExpStrat
{
}
