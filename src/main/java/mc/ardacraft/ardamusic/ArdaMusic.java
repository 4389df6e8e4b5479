package mc.ardacraft.ardamusic;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod id and the mod's one logger.
 */
public final class ArdaMusic {
    public static final String MOD_ID = "ardamusic";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private ArdaMusic() {
    }
}
