import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one sound at a time, through its one Player.
 */
public final class SoundPlayer {
	
	public Player player;
	
	/**
	 * Picks a MIME type from the file extension: wav, jts or mid. Any other extension throws.
	 */
	private static String guessContentType(String URL) throws Exception
    {
        if (URL.endsWith("wav"))
        {
            return "audio/x-wav";
        }
        else if (URL.endsWith("jts"))
        {
            return "audio/x-tone-seq";
        }
        else if (URL.endsWith("mid"))
        {
            return "audio/midi";
        }
        else
        {
            throw new Exception("Cannot guess content type from URL: " + URL);
        }
    }
    
    /**
     * For "resource:/x.mid" the text after the first ':' ("/x.mid") is opened as a class resource.
     * The type comes from the full name's suffix.
     */
    private void load(String name) throws Exception
    {
        if (name.startsWith("resource"))
        {
            String resourceName =
                name.substring(name.indexOf(':') + 1);
            // The type is found before the stream is opened, so an unknown type leaves none open.
            String type = guessContentType(name);
            player = Manager.createPlayer
            (getClass().getResourceAsStream(resourceName),
            type);
        }
        else
        {
            player = Manager.createPlayer(name);
        }
    }

    /**
     * Stops and closes any current sound first. On any failure the half-made Player is closed and
     * the field is left null, so no sound plays.
     */
    public final void play(String audioName, int loopCount) {
    	try
    	{
    		stop();
    		load("resource:/" + audioName);
    		if ( player != null )
    		{
    			// Sets the loop count before start so that it applies to the first run.
    			player.setLoopCount(loopCount);
    			player.start();
    		}
    		
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		if ( player != null )
    		{
    			player.close();
    		}
    		player = null;
    	}
    }
    
    /**
     * Errors are only printed, and the player is still closed, so play can go on loading the next
     * sound.
     */
    private void stop() {
    	try
    	{
			if ( player != null )
			{
				player.stop();
				player.close();
				player = null;
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    		player.close();
    		player = null;
 		}
    }
    
    /**
     * Synchronized, unlike play and stop.
     */
    final synchronized void close() {
        if (player != null) {
        	player.close();
        	player = null;
        }
    }
}
