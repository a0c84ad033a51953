package unnamed;

/**
 * Copy-protection state. When pirated is true, GameState.paint shows only the cracked-copy
 * notice. It starts false and nothing sets it.
 */
public final class XConnection
{
    public static boolean pirated = false;
}
