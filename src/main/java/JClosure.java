import javax.microedition.lcdui.Graphics;

final class JClosure {
	private boolean active;           
	private boolean visible;          
	private int maxValue;                 
	private int position;                      
	private long lastTick;              
	private long interval;                  
	private AnimatedSprite icon;    
	private boolean firstPending;     
	private boolean secondPending;    
        private final Player owner;
/* End field declaration */
	/*
	 *  Constructor
	 */
	JClosure(Player in_owner)
	{
        	owner = in_owner;
                active = false;
                visible = true;
                position = 0;
                maxValue = 0;
                interval = 0;
                lastTick = 0;
	}
	
	/*
	 *  Sets the new timer value, clamped to 0..maxValue
	 */
	private void setPosition(int in_val)
	{
		if ((in_val < 0) || (in_val > maxValue))
		{
			if (in_val < 0)
				position = 0;
			else 
				position = maxValue;
		}
		else
			position = in_val;
	}

	/*
	 *  Resets the timer to in_max steps spread over in_duration seconds.
	 */
	public final void reset(int in_max, int in_duration)
	{
		active = false;
                visible = true;
                maxValue = in_max;
                // The timer starts full and counts down from in_max.
                setPosition(in_max);
                lastTick = 0;
                // in_max must be above zero, or the long division throws. For example, 7 steps
                // over 14 seconds give one step every 2000 ms.
                interval = in_duration * 1000L / in_max;
                firstPending = false;
                secondPending = false;
	}

	/*
	 * Loads the timer icon from a given filename.
	 */
	public final boolean loadIcon(String in_filename)
	{		
		// Each call replaces any icon loaded before.
		icon = new AnimatedSprite();	
		icon.create(1);
		if (!icon.addAnimation(0, in_filename, 0, 0, 24, 24, 7, 0, 0, false))
			return false;		
		
		return true;
	}

	/*
	 *  Adjusts the timer by the given amounts. If in_bIncrease is set, the timer will
	 *  be moved closer to the maximum. Else it will move towards the minimum.
	 *  Returns false if the timer ends at or below the minimum.
	 */
	private boolean advance(int in_amount, boolean in_bIncrease)
	{
		int newPosition;

		if (in_bIncrease == false)
		{
			newPosition = position-in_amount;
		}
		else
		{
			newPosition = position+in_amount;
			// Adding time restarts the tick clock, so the next step down waits a full interval.
			lastTick = System.currentTimeMillis();
		}
			
        	setPosition(newPosition);
                // This tests the unclamped value, so overshooting below zero also reports the
                // minimum.
                if (newPosition <= 0) 
			return false;

		return true;
	}

	/*
	 *  Resets the timer back to its starting position.
	 */
	private void resetPosition()
	{
		setPosition(maxValue);
	}

	/*
	 * Move timer down to the minimum value.
	 */
	public final void countDown()
	{
		// Subtracting maxValue from any clamped position always reaches zero.
		advance(maxValue, false);
	}

	/*
	 *  Stop any slot timers that are active if in_stop is provided as true.
	 */
	public final void stopSlots(boolean in_stop)
	{
		String name0;
		String name1;

		if (active && in_stop)
		{
			if (Player.getEffects(owner) != null)
			{
				name0 = Player.getEffects(owner).getSlotState(0);
				// Only slots this timer marked pending, and that are not already stopped, are
				// stopped.
				if( (name0 != null) && firstPending && !name0.equals("stopped"))
					Player.getEffects(owner).stop(0, false);
				name1 = Player.getEffects(owner).getSlotState(1);
				if( (name1 != null) && secondPending && !name1.equals("stopped"))
					Player.getEffects(owner).stop(1, false);
			}
		}
			
	}

	/*
	 * Resume the pending slots if provided as true
	 */
	public final void resumeSlots(boolean in_resume)
	{
		boolean bPending;
		
		if (active && in_resume)
		{
			if (Player.getCallbacks(owner).isSoundEnabled())
			{
				if (Player.getEffects(owner) != null)
				{
					// Only one slot is replayed, and the first slot takes priority. The replayed
					// slot's flag keeps the result of play, and the other flag is cleared.
					if (firstPending)
					{
						bPending = Player.getEffects(owner).play(0, -(1), false);
						firstPending = bPending;
						secondPending = false;
					}
					else if (secondPending)
					{
						bPending = Player.getEffects(owner).play(1, -(1), false);
						firstPending = false;
						secondPending = bPending;
					}
				}
			}
		}

		// This runs even when nothing is resumed, so time spent paused does not count towards the
		// next step.
		lastTick = System.currentTimeMillis();		
	}

	/*
	 * Clear the firstPending flag and secondPending flag
	 */
	private void clearPending()
	{
		if (firstPending)
			firstPending = false;
		
		if (secondPending)
			secondPending = false;
	}
	
	/*
	 * Ticks the timer while it stays active and stores the new active flag.
	 * Returns false when a tick takes the timer to the minimum.
	 */
	public final boolean setActive(boolean in_active)
	{
		if (active && in_active)
		{
			long curTime = System.currentTimeMillis();
			if ((curTime > (lastTick+interval)))
			{
				// A failed step returns before active is stored, so the timer stays active at
				// position zero.
				if (advance(1, false) == false)
				{
					if (Player.getEffects(owner) != null)
					{
						Player.getEffects(owner).stop(0, true);
						Player.getEffects(owner).stop(1, true);
					}

					return false;
				}
				
                           lastTick = System.currentTimeMillis();
			}
		
			// Blink the icon on the last step
			if (position == 1)
				visible = !visible;
			else if (visible == false)
				visible = true;
		}			
		else if (active && !in_active)
		{
			// Leaving the active state refills the timer to maxValue.
			resetPosition();
		}
		
		active = in_active;

		return true;
	}

	/*
	 *  Paints the icon frame of the current position, subject to the
	 *  active and visible flags.
	 */
	public final void paint(Graphics in_g, int in_x, int in_y)
	{
		if (active && visible)
		{
			if (position > -1)
			{
				// The position doubles as the frame index, so loadIcon must have run before an
				// active timer is painted.
				icon.setCurrentFrame(position);
				icon.render(in_g, in_x, in_y-28);
			}
		}
	}

	static boolean isActive(JClosure timer)
	{
		return timer.active;
	}

	static boolean advanceTimer(JClosure timer, int in_amount, boolean in_bIncrease)
	{
		return timer.advance(in_amount, in_bIncrease);
	}

	static void clearPendingFlags(JClosure timer)
	{
		timer.clearPending();
	}

}
