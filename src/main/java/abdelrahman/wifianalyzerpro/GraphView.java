/*
 * A custom Android view that plots nearby Wi-Fi access points as domes over a channel axis, with
 * dome height showing signal level and dome width showing channel width. Callers hand over the
 * network list and the current connection through setData, which triggers a redraw. Each onDraw
 * reads the chosen band, sub-band, unit and colour settings from MainActivity's static fields,
 * draws the quality grid and the channel labels for that band, and then draws one filled and
 * outlined arc per matching network. Network names are gathered into Label objects and drawn after
 * every arc, so no dome covers any text.
 */
package abdelrahman.wifianalyzerpro;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.wifi.WifiInfo;
import android.util.AttributeSet;

import java.util.ArrayList;

public class GraphView extends CustomView {
	
	private WifiInfo connection;
	/**
	 * Starting value only: onDraw resets padding from the screen density and leftPadding to an
	 * eighth of the view width before it uses either.
	 */
	private int padding = 35;
	private int leftPadding = 50;
	/**
	 * Extra horizontal shift of the whole plot; it is zero and nothing here changes it.
	 */
	private int offset = 0;
	
	private RectF barRect = new RectF();
	
	/**
	 * Raw list whose entries are cast to AccessPoint when drawn; an empty list draws only the
	 * axes.
	 */
	private ArrayList networks = new ArrayList<AccessPoint>();
	/**
	 * Copied from MainActivity on every draw; 24, 5 and 6 select the 2.4 GHz, 5 GHz and 6 GHz
	 * layouts.
	 */
	int band;
	int bandIndex;
	String connectedMark = 	"";
	private boolean transparentBackground = false;
	
	
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setFocusable(true);
	}
	
	
	// Skips the dark fill, so a graph laid over another shows what is under it.
	public void setTransparentBackground(boolean transparent) {
		transparentBackground = transparent;
		invalidate();
	}
	
	
	/**
	 * Replaces the list by reference rather than copying it; onDraw reads the connection's BSSID
	 * without a null check, so a connection must be set before the first draw.
	 */
	public void setData(ArrayList appList, WifiInfo conn) {
		networks = appList;
		connection = conn;
		invalidate();
	}
	
	
	/**
	 * Linear search for the first match; a value that is absent also returns 0, so it lands on the
	 * same spot as the first entry.
	 */
	public int indexOf(int [] a, int value) {
		int returnValue = 0;
		for (int i =0; i< a.length; i++) {
			if (a[i] == value) {
				returnValue = i;
				break;
			}
		}
	return returnValue;
	}
	
	
	/**
	 * Tests whether a channel number (passed in as freq) lies in the 32-channel 6 GHz sub-band
	 * with the given index: index 2 covers 65 to 93, for example. Index 6 runs further, to 233,
	 * and any index outside 0 to 6 returns false.
	 */
	boolean isInBand(int freq, int band) {
		boolean returnValue = false;
		if (band == 0) {
			if (freq >=1 && freq <=29) returnValue = true; else returnValue = false;
		}
		if (band == 1) {
			if (freq >=33 && freq <=61) returnValue = true; else returnValue = false;
		}
		if (band == 2) {
			if (freq >=65 && freq <=93) returnValue = true; else returnValue = false;
		}
		if (band == 3) {
			if (freq >=97 && freq <=125) returnValue = true; else returnValue = false;
		}
		if (band == 4) {
			if (freq >=129 && freq <=157) returnValue = true; else returnValue = false;
		}
		if (band == 5) {
			if (freq >=161 && freq <=189) returnValue = true; else returnValue = false;
		}	
		if (band == 6) {
			if (freq >=193 && freq <=233) returnValue = true; else returnValue = false;
		}
		
		return returnValue;
		
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		leftPadding = Math.round(getWidth() * 0.125f);				
		strokePaint.setColor(Color.GRAY);
		strokePaint.setStrokeWidth(0.75f);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setTextSize(15f);		
		textPaint.setColor(Color.WHITE);		
		textPaint.setAntiAlias(true);
		textPaint.setShadowLayer(5f, 3, 3, Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
		fillPaint.setColor(0xffaaaaaa);
		fillPaint.setStrokeWidth(2f);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setTextSize(15f);
		
		band = MainActivity.bandCode;
		bandIndex = MainActivity.selectedSubBand;			
		
		// Density picks the label size, the padding and barDiv, which sets how close to the top
		// edge the vertical lines reach.
		double density = getResources().getDisplayMetrics().density;	
		float barDiv = (float) 36;
		
		
		if (density >= 3.1) {
			textPaint.setTextSize(38f);
			padding = 65;
			barDiv = 36;
		}			
		else if (density >= 2.5) {		
			textPaint.setTextSize(32f);
			padding = 50;	
			barDiv = 30;		
		}
		
		else {
			textPaint.setTextSize(18f);
			padding = 35;	
			barDiv = 22;			
		}	
		
		if (!transparentBackground) canvas.drawColor(Color.parseColor("#202020"));
		
		int graphWidth = getWidth() - 2 * padding - offset;
		// The 2.25 padding share leaves room under the baseline for the channel labels.
		int graphHeight = (int) (getHeight() - 2.25 * padding);			
		int top = padding + graphHeight;
		int plotWidth = graphWidth - leftPadding * 2;
		int initialLeft = padding + offset;		
		int left = initialLeft + leftPadding;
		// Scale factors: zhf sets how far below the baseline the channel labels sit, as a multiple
		// of top; nhf widens the channel spacing.
		double zhf = 1.025;
		double nhf = 1.2;
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			zhf = 1.05;
			nhf = 1.1;
		}			
	
		strokePaint.setColor(Color.parseColor("#ffffff"));
		
		// Eight grid lines, each 10 dB apart, with graphHeight/80 pixels per dB; y = 10 is
		// labelled -90 and y = 80 is labelled -20.
		for (int y=10; y < 90; y += 10) { 		// Quality axis 
			int yz = top - Math.round(y * (graphHeight / 80f));		
			canvas.drawLine(initialLeft - 30, yz, initialLeft + graphWidth + (graphWidth / 10) , yz, strokePaint);
			canvas.drawText("-" + Integer.toString(Math.round(100 - y)), initialLeft - (initialLeft / 2), yz - 5, textPaint);
		}
		
		float xStep = (float) ((float) plotWidth * nhf / (float) (AccessPoint.BAND_24_CHANNELS.length - 2));
		
	    // The 6 GHz sub-bands use wider spacing; index 6 gets less widening because it spans more
	    // channels (193 to 233).
	    if (band == 6) { 		
	    	if (bandIndex < 6) xStep *= 1.75;
	    	else xStep *= 1.272727;	
	    }		
	    
	    if (AccessPoint.BAND_24_CHANNELS.length > 0) {
	    	int ts = 84;
	    	for (int x=0; x < AccessPoint.BAND_24_CHANNELS.length - 1; x++) {  // Channel axis    			
	    		int xz = left + Math.round(x * xStep);	    						
	    		canvas.drawLine(xz, top, xz, top/barDiv, strokePaint);	
				
				if (x < 15) {	
					if (band == 24) canvas.drawText(Integer.toString(x + 1), xz, (float) (top * zhf), textPaint);			
					else if (band == 5) {
						// x = 0 to 7 give the low channels 36 to 64. From x = 8, ts starts from 84
						// and climbs by 16: 100, 116, 132, then 148 is bumped to 149 and the next
						// step gives 165. These labels are shifted right by one xStep, and x = 13
						// and 14 get no label.
						int tk = 32 + 4 * (x + 1);
						if (tk <= 64) canvas.drawText(Integer.toString(tk), xz, (float) (top * zhf), textPaint);
						else {
							ts = ts + 16;
							if (x < 13) {
								// shows 149 and 165 instead of 148 and 164
								if (ts == 164 || ts == 148) ts = ts + 1;								
								canvas.drawText(Integer.toString(ts), xz + xStep, (float) (top * zhf), textPaint);
							}	
						}					
					}					
					else {
						// Sub-band labels count up from its first channel in steps of 4: bandIndex
						// 2 gives 65, 69, 73 and so on.
						int sz = 32 * bandIndex + 1;
						if (x == 0) canvas.drawText(Integer.toString(sz), xz, (float) (top * zhf), textPaint);		
						else canvas.drawText(Integer.toString(sz + x * 4), xz, (float) (top * zhf), textPaint);	
					}					    						
    			}    			    			
	    	}	
	    	
	    	canvas.drawText("Ch", initialLeft + 10, (float) (top * zhf), textPaint);
	    	canvas.drawText("Q", initialLeft - (initialLeft / 2), top - 5, textPaint);    		    	
	    }
		
		ArrayList <Label> l1 = new ArrayList<Label>();
		
		if (networks.size() > 0) { // PAINTING			
	    	strokePaint.setStrokeWidth(4f);			
			
	    	for (int i = 0; i < networks.size(); i++) {	    	
	    		if (((AccessPoint)networks.get(i)).getLevel() != 0 && ((AccessPoint)networks.get(i)).getBand() == band)	{   			
	    			// Level in dBm plus 100, clamped to 80 below: -50 dBm gives 50 and peaks on
	    			// the "-50" grid line.
	    			float strength = ((AccessPoint)networks.get(i)).getLevel() + 100;
	    			int bw_c = 1;
	    			float bw_r = 1;		
	    			
	    			if (MainActivity.showChannelWidths) {
	    				// Channel width counted in 20 MHz units; bw_c divides the fill alpha, so
	    				// an 80 MHz network (bw_r 4) is filled at alpha 128/4 = 32 and wide domes
	    				// don't hide narrower ones.
	    				bw_r = ((AccessPoint)networks.get(i)).getChannelWidth()/20;	    				
	    				if (bw_r >= 2) {
	    					bw_c = (int) bw_r;
	    				}
	    				else bw_c = 1;	    				
	    			} 
	    			
	    			int freq = 0;
	    			
	    			if (strength > 80) strength = 80;
	    			strokePaint.setColor(((AccessPoint)networks.get(i)).getColor(MainActivity.colorMode));
	    			fillPaint.setAlpha(190/bw_c);
	    			// setColor also replaces the alpha, so the setAlpha call after it decides the
	    			// fill's transparency.
	    			fillPaint.setColor(((AccessPoint)networks.get(i)).getColor(MainActivity.colorMode));
	    			fillPaint.setAlpha(128/bw_c);
	    			textPaint.setColor(((AccessPoint)networks.get(i)).getColor(MainActivity.colorMode));	    			
	    			connectedMark = "";	    					    				
	    			
	    			// The connected network is drawn in red, and an asterisk is added to its name.
	    			if (connection.getBSSID() !=  null && ((AccessPoint)networks.get(i)).getBssid() != null 
	    					&& connection.getBSSID().equals(((AccessPoint)networks.get(i)).getBssid())) { 
	    				connectedMark = "*";
		    			strokePaint.setColor(Color.parseColor("#FF0033"));	    				
		    			fillPaint.setAlpha(190/bw_c);
		    			fillPaint.setColor(Color.parseColor("#FF0033"));
		    			fillPaint.setAlpha(128/bw_c);
		    			textPaint.setColor(Color.parseColor("#FF0033"));
	    			}	
	    			
	    			if (band == 24) {    				
	    				// 2.4 GHz channels are evenly spaced one xStep apart, starting with
	    				// channel 1 at left.
	    				freq = left + Math.round(xStep * (((AccessPoint)networks.get(i)).getChannel() - 1));
	    			}
	    			
	    			else if (band == 5) {
	    				int ts = 0;
	    				// The 5 GHz axis has three scales: channels up to 64 sit half a step apart
	    				// by their index in channels5Ghz; channel 100 gets an extra one and a half
	    				// steps; higher channels are packed at an eighth of a step from 7 steps
	    				// onward.
	    				if (((AccessPoint)networks.get(i)).getChannel() <= 64) 
	    					ts = Math.round(indexOf(AccessPoint.channels5Ghz, (((AccessPoint)networks.get(i)).getChannel())) * (xStep/2));    					
	    				else if (((AccessPoint)networks.get(i)).getChannel() == 100) 
	    					ts = Math.round(indexOf(AccessPoint.channels5Ghz, (((AccessPoint)networks.get(i)).getChannel())) * (xStep/2) + xStep + xStep/2); 
	    				else 
	    					ts = Math.round(indexOf(AccessPoint.channels5Ghz, (((AccessPoint)networks.get(i)).getChannel())) * (xStep/8) + xStep * 7  + xStep/8);
	    					
	    				freq = left + ts;
	    			}
	    			else {    				
	    				int ts = 0;
	    				int channel = ((AccessPoint)networks.get(i)).getChannel();
	    				
	    				    				
	    				// Maps each 6 GHz channel to its offset inside its sub-band: ((channel -
	    				// 1) mod 32) / 4 steps, so 37 lands 1 step in and 35 lands half a step in.
	    				// Only sub-band 6 reaches past 7 steps, up to 233 at 10 steps; a channel
	    				// not listed stays at 0.
	    				if (channel == 1 || channel == 33 || channel == 65 || channel == 97 
	    						|| channel == 129|| channel == 161|| channel == 193)   ts = (int) (0f * xStep); 
	    				if (channel == 5 || channel == 37 || channel == 69 || channel == 101 
	    						|| channel == 133 || channel == 165 || channel == 197)  ts = (int) (1f * xStep); 
	    				if (channel == 9 || channel == 41 || channel == 73 || channel == 105 
	    						|| channel == 137 || channel == 169) ts = (int) (2f * xStep);
	    				if (channel ==  201) ts = (int) (2f * xStep);
	    				if (channel == 13 || channel == 45 || channel == 77 || channel == 109 
	    						|| channel == 141 || channel == 173) ts = (int) (3f * xStep); 
	    				if (channel ==  205) ts = (int) (3f * xStep);
	    				if (channel == 17 || channel == 49 || channel == 81 || channel == 113 
	    						|| channel == 145 || channel == 177) ts = (int) (4f * xStep); 
	    				if (channel ==  209) ts = (int) (4f * xStep);
	    				if (channel == 21 || channel == 53 || channel == 85 || channel == 117 
	    						|| channel == 149 || channel == 181 || channel == 213) ts = (int) (5f * xStep); 
	    				if (channel == 25 || channel == 57 || channel == 89 || channel == 121 
	    						|| channel == 153 || channel == 185 || channel == 217) ts = (int) (6f * xStep);
	    				if (channel == 29 || channel == 61 || channel == 93 || channel == 125 
	    						|| channel == 157 || channel == 189 || channel == 221) ts = (int) (7f * xStep);
	    				if (channel ==  225) ts = (int) (8f * xStep);
	    				if (channel ==  229) ts = (int) (9f * xStep);
	    				if (channel ==  233) ts = (int) (10f * xStep);
	    						
	    				if (channel == 3 || channel == 35 || channel == 67 || channel == 99 
	    						|| channel == 131 || channel == 163 || channel == 195) ts = (int) (0.5 * xStep); 
	    				if (channel == 11 || channel == 43 || channel == 75 || channel == 107 
	    						|| channel == 139 || channel == 171 || channel == 203) ts = (int) (2.5 * xStep);
	    				if (channel == 19 || channel == 51 || channel == 83 || channel == 115 
	    						|| channel == 147 || channel == 179 || channel == 211) ts = (int) (4.5 * xStep);
	    				if (channel == 27 || channel == 59 || channel == 91 || channel == 123 
	    						|| channel == 155 || channel == 187 || channel == 219) ts = (int) (6.5 * xStep);
	    				if (channel ==  227) ts = (int) (8.5 * xStep);
	    						
	    				if (channel == 7 || channel == 39 || channel == 71 || channel == 103 
	    						||  channel == 135 || channel == 167 || channel == 199) ts = (int) (1.5 * xStep);
	    				if (channel == 23 || channel == 55 || channel == 87 || channel == 119 
	    						|| channel == 151 || channel == 183 || channel == 215) ts = (int) (5.5 * xStep);    					
	    				if (channel == 15 || channel == 47 || channel == 79 || channel == 111 
	    						|| channel == 143 || channel == 175 || channel == 207) ts = (int) (3.5 * xStep);    					
	    					    				
	    				freq = left + ts;
	    			}    			
	    			
	    			// The rectangle runs from qnt down to the same distance below the baseline, so
	    			// it is centred on top. The upper half-arc from -180 degrees then forms a dome
	    			// whose peak is at qnt.
	    			int qnt = top - Math.round(strength * (graphHeight / 80f));
	    			
	    			// On 2.4 GHz a 20 MHz channel spans ±2 channel steps, so the half-width is 2 *
	    			// bw_r * xStep.
	    			if (band == 24) barRect = new RectF(freq - bw_r * 2 * xStep, qnt, freq + bw_r * 2 * xStep, top + Math.round(strength * (graphHeight / 80f)) );
	    			else if (band == 5) {
	    				// Above channel 100 the axis is compressed, so the dome is narrowed by
	    				// four to match.
	    				if (((AccessPoint)networks.get(i)).getChannel() >= 100) bw_r = bw_r / 4f;
	    				barRect = new RectF(freq - bw_r * 0.5f * xStep, qnt, freq + bw_r * 0.5f * xStep, top + Math.round(strength * (graphHeight / 80f)));
	    			}
	    			else barRect = new RectF(freq - bw_r * 0.5f * xStep, qnt, freq + bw_r * 0.5f * xStep, top + Math.round(strength * (graphHeight / 80f)));
	    			
	    			// On 6 GHz only networks in the selected sub-band are drawn; the other bands
	    			// draw every network that matched the band check.
	    			if (isInBand(((AccessPoint)networks.get(i)).getChannel(), bandIndex) || band != 6) {
		    			canvas.drawArc(barRect, -180f, 180f, true, fillPaint);
		    			canvas.drawArc(barRect, -180f, 180f, true, strokePaint);
		    			// getDistance receives 0 for metric units and 1 otherwise; the text sits 5
		    			// px above the dome's peak.
		    			String itl = ((AccessPoint)networks.get(i)).getSsid() + connectedMark + " (~" + ((AccessPoint)networks.get(i)).getDistance((MainActivity.useMetricUnits ? 0 : 1)) + ")";
		    			qnt -= 5;
		    			// The colour is stored with the label because textPaint is reused by the
		    			// next network.
		    			int tmp_int = textPaint.getColor();
		    			l1.add(new Label (itl, freq, qnt, tmp_int));		    				
	    			}	
	    		}			
    		}
		}
	    
	    for(Label lb : l1) {
			textPaint.setColor(lb.color);
			canvas.drawText(lb.label, lb.x, lb.y, textPaint);	    		
		}
	    
	    // The two axis lines are drawn last, in thicker white, so they sit over the grid and the
	    // domes.
	    strokePaint.setStrokeWidth(3f);
	    strokePaint.setColor(Color.WHITE);			
		canvas.drawLine(initialLeft, top, initialLeft, top/barDiv, strokePaint);
		canvas.drawLine(initialLeft, top, initialLeft + graphWidth +  (graphWidth / 10) , top, strokePaint);	    
	}
	
	/**
	 * Holds one deferred network name with the position and colour it had when its arc was drawn.
	 */
	private static class Label {		
		String label; float x; float y; int color;
		Label(String label, float x, float y, int color) {
			this.label = label; this.x = x; this.y = y; this.color = color;
		}
	}
	
}
