package mc.ardacraft.ardamusic.client.music;

/**
 * Client-side credits state, held by ArdaMusicClient. Nothing reads or writes it yet.
 */
public final class ClientMusicCreditsState {
}
