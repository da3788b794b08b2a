/*
 * Keeps MIDI players in a fixed number of slots, with parallel arrays holding each slot's source,
 * type, loop count and preload flag. initSlots must run first; load then puts a player into the
 * first free slot, and play, stop, rewind and the release methods act on that slot index. Only
 * type 0 is handled: other types load nothing and make play and stop return false. Stopped or
 * released players stay in their slot and are prefetched again by the next play.
 */
package fensaro.mengine;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager {

	public static boolean enabled = true;

	private static int lastSlot = -1;
	private static int loopingSlot = -1;

	private static int slotCount = -1;  

	public static Player[] players = null; 

	private static String[] sources = null; 
	private static byte[][] dataChunks = null;  

	private static int[] loopCounts = null; 


	private static int[] flags = null;  


	private static boolean[] preloadFlags = null; 


	/**
	 * Sizes the slot arrays once; later calls are ignored, so the count cannot change.
	 */
	public static void initSlots( int count ) {

		if( slotCount == -1 ) {

			slotCount = count;


			players = new Player[count];

			sources = new String[count];
			loopCounts = new int[count];
			flags = new int[count];
			preloadFlags = new boolean[count];
			dataChunks = new byte[count][];
		}
	}


	/**
	 * Returns the slot index, or -1 when the type is not 0 or no slot is free. A slot is returned
	 * even when the resource is missing, leaving its player null so that startPlayer retries the
	 * load.
	 */
	public static int load( String source, int type, int loopCount, boolean preload ) {


		int result = -1;

		if( type == 0 )
			result = loadPlayer( source, -1 );

		if( result != -1 ) {

			sources[result] = source;
			flags[result] = type;
			loopCounts[result] = loopCount;
			preloadFlags[result] = preload;

		}

		return result;
	}


	/**
	 * reuse, when not -1, replaces the free slot found, and loading happens only if that slot
	 * holds no player; the stream is closed once the player is realized.
	 */
	public static int loadPlayer( String source, int reuse ) {

		// ".mid" is used as extension for MIDI files
		source = source + ".mid";

		Player player = null;
		int result = findFreeSlot();
		if( reuse != -1 ) result = reuse;
		if( result != -1 && players[result] == null ) {

			InputStream is = null;

			// The lookup goes through String's class, so a name without a leading slash is
			// resolved relative to that class's package.
			try {

				is = source.getClass().getResourceAsStream( source );
				if( is == null )
					return result;

				player = Manager.createPlayer( is, "audio/midi" );
				player.realize();
				is.close();

				players[result] = player;
				player = null;

			} catch( IOException ex ) {

			} catch( MediaException ex ) {

				// A player that could not be realized is closed with its stream.
				if( player != null )
					player.close();
				try {
					is.close();
				} catch( IOException e ) {
				}

			}

		}

		return result;
	}

	/**
	 * Returns the first empty slot, or -1 when all are taken or initSlots has not run, since
	 * slotCount is then -1.
	 */
	private static int findFreeSlot() {

		for( int i = 0; i < slotCount; i++ ) {

			if( players[i] == null ) {
				return i;
			}

		}

		return -1;
	}


	/**
	 * loopCount only decides whether a playing slot is restarted; the loop count set on the player
	 * comes from load.
	 */
	public static boolean play( int slot, int loopCount ) {

		lastSlot = slot;

		//Player
		if( flags[slot] == 0 )
			return startPlayer( slot, loopCount );

		return false;
	}


	/**
	 * Deallocating a started player also stops it, so only a player found PREFETCHED at the second
	 * check is counted; the player object stays in its slot.
	 */
	public static int releasePlayer( int slot ) {

		int deallocated = 0;

		Player player = players[slot];

		if( player != null ) {

			if( player.getState() == Player.STARTED )
				player.deallocate();


			if( player.getState() == Player.PREFETCHED ){
				player.deallocate();
				deallocated++;
			}

		}

		return deallocated;
	}


	public static int releaseAll() {

		int deallocated = 0;


		for( int i = 0; i < slotCount; i++ ) {

			deallocated += releasePlayer( i );

		}

		return deallocated;
	}


	/**
	 * Slots of any other type report success without doing anything.
	 */
	public static boolean rewind( int slot ) {

		//Player
		if( flags[slot] == 0 ) {

			Player p = players[slot];

			// A slot whose load failed holds no player to rewind.
			if( p == null )
				return false;

			try {

				p.setMediaTime( 0 );

			} catch( MediaException ex ) {

				return false;
			}

		}

		return true;
	}


	private static boolean startPlayer( int slot, int loopCount ) {

		if( players[slot] == null )
			loadPlayer( sources[slot], slot );

		Player player = players[slot];

		if( enabled && player != null  ) {

			// A call with loopCount 1 on the most recently started slot while it is still playing
			// leaves it playing and returns false.
			if( ! ( slot == loopingSlot && loopCount == 1 && player.getState() == Player.STARTED ) ) {

				try {

					player.prefetch();
					player.setLoopCount( loopCounts[slot]  ); 
					player.start();
					loopingSlot = slot;

				} catch( MediaException ex ) {

					return false;
				}

			} else {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}


	/**
	 * -1 is what lastSlot and load hold when there is no slot, and it yields false.
	 */
	public static boolean stop( int slot ) {

		if( slot == -1 )
			return false;


		if( flags[slot] == 0 )
			return stopPlayer( slot );

		return false;
	}


	/**
	 * Stops and deallocates but keeps the player, so a later play prefetches it again.
	 */
	private static boolean stopPlayer( int slot ) {

		Player player = players[slot];

		if( player != null ) {

			try {
				player.stop();
				player.deallocate();

			} catch( MediaException ex ) {

				return false;
			}

		} else {
			return false;
		}

		return true;
	}
}
