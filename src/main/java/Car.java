import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Car
{
	static byte grn = 0;
	static byte grs = 2; // handling depends on it
	
	static final short sin[] = {0, 12539, 23170, 30273, 32767, 30273, 23170, 12539, -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540};
	static final short cos[] = {32767, 30273, 23170, 12539, -1, -12540, -23171, -30274, -32768, -30274, -23171, -12540, 0, 12539, 23170, 30273};
	/**
	 * Each tier's sprite strip is 16 frames of 16 pixels, so each strip is 256 pixels wide.
	 */
	static final int spra[] = {0, 16 * 16, 16 * 32, 16 * 48};
	static final byte gn1[] = {2, 2, 2, 2};
	static final byte gn2[] = {2, 2, 2, 2};
	static final byte gn3[] = {1, 1, 1, 1}; // grip
	static final byte gn4[] = {2, 3, 4, 2}; // boost
	static final byte gn5[] = {3, 4, 3, 4}; // top speed
	static final byte gn6[] = {4, 2, 2, 3}; // drag
	
	RevsCanvas game;
	Image img;
	byte drag = -1;
	byte engine = -1;
	byte boost = -1;
	
	byte tier = 0;
	boolean visible = false;
	int acx;
	int acy;
	int x;
	int y;
	int ox;
	int oy;
	boolean gas = false;
	int speed = 0;
	
	int dx;
	int dy;
	int maxs;
	int dir;
	int mode;
	
	short time;
	short best; // best lap time
	
	byte checkpoint;
	byte cstate; // checkpoint progress: 0, 2, 7 or 12
	int lastcp = -1;
	int lastt;
	
	int position;
	int highEntryIndex;
	int prize;
	int score;
	int money;
	int points;
	
	int nitro;
	boolean newrec = false;
	
	int rel;
	int maxdx;
	int maxdy;
	
	static boolean conboost;
	static boolean concrash;
	static boolean nosplash;
	static boolean coolsplash;
	
	int cx, cy;
	
	public Car(RevsCanvas argg)
	{
		game = argg;
	}
	
	public void reset()
	{
		// In mode 1 every tier gets the same stats. Otherwise each tier's stats come from its own
		// table entry.
		if (game.gameMode == 1)
		{
			engine = gn2[tier];
			boost = gn1[tier];
			drag = gn3[tier];
		}
		else
		{
			engine = gn5[tier];
			boost = gn4[tier];
			drag = gn6[tier];
		}
		cstate = 0;
		checkpoint = 0;
		best = time = 0;
		points = 0;
		money = 0;
		prize = 0;
		score = 0;
		rel = 0;
	}
	
	public void slowDown()
	{
		// A turn applies when one of these holds: autoDemoMode is set and rel equals grn; this is the player
		// car and rel has reached grs; or this is another car and rel equals grn. With grs 2 the
		// player turns on every third call.
		if (!game.autoDemoMode || rel != grn) if (tier != game.activeCarIndex || rel < grs) if (tier == game.activeCarIndex || rel != grn)
		{
			rel++; // delay steering
			return;
		}
		// rotate left
		int influence = Math.abs(speed);
		// A turn is a full step of 16 when the speed is at least 16 and nothing below that.
		if (influence > 16) influence = 16;
		if (influence < 16) influence = 0;
		dir -= influence;
		dir &= 255;
		rel = 0;
	}
	
	public void speedUp()
	{
		if (!game.autoDemoMode || rel != grn) if (tier != game.activeCarIndex || rel < grs) if (tier == game.activeCarIndex || rel != grn)
		{
			rel++; // delay steering
			return;
		}
		// rotate right
		int influence = Math.abs(speed);
		if (influence > 16) influence = 16;
		if (influence < 16) influence = 0;
		dir += influence;
		dir &= 255;
		rel = 0;
	}
	
	public void paint(Graphics g, int ox2, int oy2)
	{
		if (!visible) return;
		// dir runs from 0 to 255, giving 16 frames offset by 4. For example dir 200 gives
		// (12+4)%16 = 0.
		int d = ((dir / 16) + 4) % 16;
		g.setClip((x >> 8) - ox2 - 8, (y >> 8) - oy2 - 8, 16, 16);
		g.drawImage(img, (x >> 8) - (spra[tier] + d * 16) - ox2 - 8, (y >> 8) - oy2 - 8, 0);
	}
	
	public void update()
	{
		if (!visible) return;
		
		concrash = false;
		coolsplash = false;
		conboost = false;
		
		// slow down once three laps are done
		if (game.gameMode == 1) if (checkpoint == 3) speed = speed * 6 >> 3;
			
			// auto-driver
			if (game.autoDemoMode || tier != game.activeCarIndex)
			{
				// turn into direction you want to go
				acx = -sin[dir >> 4] >> 7;
				// Despite the indentation, this probe is not under the lap check above; it runs in
				// every mode. The probe lies about 8160/256, roughly 32 pixels, ahead.
				acy = cos[dir >> 4] >> 7;
				acx = -acx << 5;
				acy = -acy << 5;
				cx = ((x + acx) >> 8);
				cy = ((y + acy) >> 8);
				
				// turn left or right
				byte obs = MapRenderer.getTileCollision((x + acx) >> 8 >> 3, (y + acy) >> 8 >> 3);
				if (obs == 2) slowDown();
				else if (obs == 1) speedUp();
			}
		
		if (nitro > 0) speed += 10;
		else if (gas) speed += 2 + (boost << 1);
		
		ox = x;
		oy = y;
		// Friction of 30/32 per tick, so 64 becomes 60.
		speed = speed * 30 >> 5;
		// ceiling
		if (nitro > 0 && game.gameMode == 2) maxs = 50 + (engine << 2) + mode;
		else maxs = 38 + (engine << 2) + mode;
		// With engine 3 and mode 0: 38+12 = 50, and 50*5>>2 = 62.
		maxs = (maxs * 5) >> 2;
		if (speed > maxs)
		{
			speed = maxs;
		}
		// Velocity follows the heading only on two of every four ticks. Weight drag*2/16: drag 1
		// moves 2/16 toward the heading, drag 4 moves 8/16.
		if ((game.tick & 2) == 0)
		{
			dx = (dx * (16 - drag * 2) + ((-speed * sin[dir >> 4]) >> 10) * (drag * 2)) >> 4;
			dy = (dy * (16 - drag * 2) + ((speed * cos[dir >> 4]) >> 10) * (drag * 2)) >> 4;
		}
		int sub = 1;
		// Positions carry 8 fraction bits, and >>8>>3 gives the 8-pixel tile. Each axis moves and
		// is undone separately, so the car slides along walls.
		x -= dx >> sub;
		if (dx > maxdx) maxdx = dx;
		if (MapRenderer.getTileType(x >> 8 >> 3, y >> 8 >> 3) == 1)
		{
			x = ox;
			concrash = true;
		}
		if (game.gameMode == 1)
		{
			for (int y2 = 0; y2 < 4; y2++)
			{
				if (y2 != tier)
				{
					// 2560 is 10 pixels on each axis. Setting y2 to 99 ends the loop after the
					// first hit.
					if (Math.abs(x - game.cars[y2].x) < 2560 && Math.abs(y - game.cars[y2].y) < 2560)
					{
						x = ox;
						dx = dx >> 1;
						game.cars[y2].dx += dx >> 1;
						y2 = 99;
						coolsplash = true;
					}
				}
			}
		}
		y -= dy >> sub;
		if (dy > maxdy) maxdy = dy;
		if (MapRenderer.getTileType(x >> 8 >> 3, y >> 8 >> 3) == 1)
		{
			y = oy;
			concrash = true;
		}
		if (game.gameMode == 1)
		{
			for (int y2 = 0; y2 < 4; y2++)
			{
				if (y2 != tier)
				{
					if (Math.abs(x - game.cars[y2].x) < 2560 && Math.abs(y - game.cars[y2].y) < 2560)
					{
						y = oy;
						dy = dy >> 1;
						game.cars[y2].dy += dy >> 1;
						y2 = 99;
						coolsplash = true;
					}
				}
			}
		}
		if (MapRenderer.getTileType(x >> 8 >> 3, y >> 8 >> 3) == 2)
		{
			// decrease speed (offtrack)
			speed = speed * 7 >> 3;
			conboost = true;
		}
		
		byte f = MapRenderer.getTileId(x >> 8 >> 3, y >> 8 >> 3);
		if (f != -1)
		{
			// update last visited tile time
			if (lastcp != ((int) checkpoint << 4) + f)
			{
				lastcp = ((int) checkpoint << 4) + f;
				lastt = game.tick;
			}
		}
		switch (f)
		{
		case 0: // start/finish tile
			// A lap counts only after tiles 2, 7 and 12 in that order. Tile 2 restarts the
			// sequence from any state.
			if (cstate == 12)
			{
				cstate = 0;
				// lap completed
				checkpoint++;
				if (!game.autoDemoMode && game.gameMode == 2)
				{
					if (time < game.carScores[game.carIndices[game.trackIndex]])
					{
						game.reward = 2 * 12;
						game.carScores[game.carIndices[game.trackIndex]] = time;
						// A new best time unlocks the next track, if there is one.
						if (game.trackIndex < game.trackCompleted.length - 1)
						{
							game.trackCompleted[game.trackIndex + 1] = 0;
						}
						newrec = true;
					}
					best = time;
				}
				time = 0;
			}
			break;
		
		case 2: // first checkpoint
			cstate = 2;
			break;
		
		case 7: // second checkpoint
			if (cstate == 2) cstate = 7;
			break;
		
		case 12: // third checkpoint
			if (cstate == 7) cstate = 12;
			break;
		}
		
		if (game.tick % 1 == 0) time++;
		if (time > 999) time = 999;
		
		if (tier == game.activeCarIndex)
		{
			if (game.gameMode == 1)
			{
				if (checkpoint == 3)
				{
					if (game.introDuration == 0)
					{
						RaceHud.resetCountdown();
					}
				}
			}
		}
		
		// turbo
		if (nitro > 0) nitro--;
		// pickup
		if (Math.abs(x - game.derivedSpeeds[game.carIndices[game.trackIndex]][game.xPointer]) < 2048)
		{
			// A pickup is within 2048, or 8 pixels, on both axes.
			if (Math.abs(y - game.baseSpeeds[game.carIndices[game.trackIndex]][game.xPointer]) < 2048)
			{
				if (game.gameMode == 2)
				{
					dx = dx << 1;
					dy = dy << 1;
					nitro = 32;
				}
				else
				{
					nitro = 16;
					game.carRenderData[tier] = x >> 8;
					game.layRenderData[tier] = y >> 8;
					game.totalLaps++;
					if (game.trackLapTimes[game.totalLaps & 7] == 20)
					{
						prize += 20;
					}
					else
					{
						prize += 50;
					}
				}
				game.xPointer++;
				// Cycles 0 to 3.
				game.xPointer &= 3;
			}
		}
		
		if (tier == game.activeCarIndex)
		{
			if (!game.autoDemoMode) if (concrash && !nosplash)
			{
				RevsMidlet.vibrate(50, 100L);
			}
		}
		// Carries this call's wall hit into the next update call, so vibration fires only when
		// that earlier call had none.
		nosplash = concrash;
	}
}
