import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MIDletBase extends MIDlet implements Runnable
{
	// The main and master access object for the game. This is an instance of
	// GameScreen as provided in the code base.
        private GameScreen canvas;
	
	// This contains a thread which acts as the pseudo-main loop for
	// the execution of our game.
	private Thread loopThread;  
	
	// This contains a boolean that keeps the game loop running.
	private volatile boolean running;     
	
	// This contains a boolean which is used to determine if the game is paused or not.
	private volatile boolean paused;
	
	
	// The ad configuration handed to the VservManager.
	static Hashtable configHashTable;
	
        // The MIDlet handed to the VservManager for the end point.
        static MIDlet vservMidlet;
        
        // Helps check if an instance of the vservManager for start-point is already running. 
        static boolean isStartInstanceRunning = false;
        
        // Helps check if an instance of the vservManager for end-point is already running. 
        static boolean isEndInstanceRunning = false; 

	
	// Pauses or resumes the game loop.
        public final void setPaused(boolean paused) {
            this.paused = paused;
        }

	
	// This is a run() method which controls the main thread of execution
        public final void run() {
            // running is volatile, so clearing it in destroyApp ends this loop after the current
            // frame.
            while (this.running) {
                if (!this.paused) {
                    long startTime = System.currentTimeMillis();

                    // Exceptions from a frame are printed and swallowed, so one bad frame does not
                    // end the loop.
                    try {
                        this.canvas.update();
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    long endTime;
                    // Keeps each frame at about 83 ms.
                    if ((endTime = System.currentTimeMillis()) - startTime < 83L) {
                        // wait needs this object's monitor. It sleeps for the rest of the frame,
                        // so a 30 ms frame waits 53 ms.
                        synchronized (this) {
                            try {
                                this.wait(83L - (endTime - startTime));
                            } catch (InterruptedException e) {
                            }
                        }
                    } else {
                        // A frame that took 83 ms or more starts the next one at once, only
                        // yielding to other threads.
                        Thread.yield();
                    }
                }
            }

        }

        
	// Shows an ad after the game has ended, e.g. from the GAME OVER screen.
        public final void showEndAd()
      {        
        try {  
            // The game loop is stopped, because the ad is being shown
            destroyApp(true);
            
            // Keep this MIDlet for the ad manager
            vservMidlet = this;
            
            // Instance of a vServManager is already running for the end point 
            if(isEndInstanceRunning == true)
            {
                // Repeated calls still stop the loop, but they create no second end ad manager.
                return;   
            }             
            // Just triggered an instance of the vServManager for the end point
            isEndInstanceRunning = true;            
            
            // THEN, it sets the Zone details and other parameters requested in the vServManager
            configHashTable = new Hashtable();
            // configHashTable is shared with startApp and is rebuilt here with the end template.
            configHashTable.put("staticAdOnlyOnFailure","false");
            configHashTable.put("zoneId","YOUR_ZONE_ID"); // Your ZoneId goes here.
            configHashTable.put("viewMandatory","true");
            configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition","0");
            configHashTable.put("staticAdTemplate","staticAd_end.txt");
            configHashTable.put("showAds","true");

            // Once the parameters are set, transfer the management of the app into the vServManger
            (new VservManager(vservMidlet, configHashTable)).showAtEnd();

        }
       
       // destroyApp declares this exception
       catch(MIDletStateChangeException e)
       {
                  
       }
}
        
	// Shows the given screen on this MIDlet's display.
	public final void showScreen(Displayable s)
	{
		Display.getDisplay(this).setCurrent(s);  
	}	
        

	
	// Resumes the game screen and shows it.
        protected final void startMainApp() throws MIDletStateChangeException
        {
            // canvas is only set by constructorMainApp, so that must have run before this.
            this.canvas.resume();
            // Setting the canvas that is still current hides it again on MicroEmulator
            if (Display.getDisplay(this).getCurrent() != this.canvas) {
                Display.getDisplay(this).setCurrent(this.canvas);
            }
        }

        
	// Pauses the game screen and clears the display once it is paused.
        protected final void pauseMainApp()
        {
            this.canvas.pause();
            if (this.canvas.isPaused()) {
                // The display is cleared only when the canvas confirms it is paused.
                Display.getDisplay(this).setCurrent(null);
            }

        }        
        
	// Stops the game loop.
        protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
        {
            if (this.running) {
                // Only the loop flag changes; the thread is not joined, so it may still finish its
                // current frame.
                this.running = false;
            }

        }

	
	// Pauses the game only once the main app has been started by the VservManager.
	protected final void pauseApp()
	{
     	        // The call is ignored until VservManager.startMainApp is set.
     	        if(!VservManager.startMainApp)
                {
                 return;
                }
                pauseMainApp();
	}
	
	
	// Initializes the game screen and starts the game loop thread.
    public void constructorMainApp()
    {
          // All state is cleared first, so a failed initialize leaves running false and no thread.
          this.canvas = null;
       	  this.loopThread = null;
	  this.running = false;
	  this.paused = false;
	  this.canvas = new GameScreen(this);   
     
            if(canvas.initialize("/logo.png"))
            {
		// running must be true before the thread starts, or run would exit at once.
		this.running = true;
		this.loopThread = new Thread(this);
		this.loopThread.start();
	    }
            else
            {
		// If the game cannot even initialize properly, let the end ad end the game.
                showEndAd(); 
    
            }		
    }

	
	// Starts the main app, or initiates the Startup Advertisement if it has not started yet.
	protected void startApp() throws MIDletStateChangeException
	{
                // If the main app may already run, start it directly
               if(VservManager.startMainApp)
                {
                    // startApp is called again on every resume, so this path also resumes a paused
                    // game.
                    startMainApp();
                    return;
                }
                // Instance of a vServManager is already running for the start point 
                if(isStartInstanceRunning == true)
                {   
                    // Later calls before the start ad finishes do nothing, so only one start ad
                    // manager is created.
                    return;   
                }             
                // Just triggered an instance of the vServManager for the start point
                isStartInstanceRunning = true;            

                // Here, it sets the Zone details and all other parameters requested in the vServManager
                configHashTable = new Hashtable();

                configHashTable.put("staticAdOnlyOnFailure","false");
                configHashTable.put("staticAdTemplate","staticAd_start.txt");   
                configHashTable.put("zoneId","YOUR_ZONE_ID"); 
                configHashTable.put("viewMandatory","true");
                configHashTable.put("staticAdPosition","0");
                configHashTable.put("staticAdResource","Your_Resource_Name.Extention");
                configHashTable.put("supportedScreens","352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("showAds","true");

                // Unlike showEndAd, the game loop is not stopped here.
                VservManager adManager = new VservManager(this, configHashTable);

                // Hand the app over to the adManager to show the start ad
                adManager.showAtStart();

	}

	
}
