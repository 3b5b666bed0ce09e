/*
 * Declares a component that exposes a name through getName.
 */
package squish;

public interface MyPluginComponent
{
    public String getName();
}
