/*
 * Takes a photo with the camera app, finds a grid of dark dots in the returned thumbnail, reads a
 * 3×3 group of them as a 9-bit number and opens s with that number as section "S". onCreate starts
 * the capture once. onActivityResult passes a successful photo to handleSmallCameraPhoto and, when
 * s returns OK, takes another photo, while a cancel ends the activity. handleSmallCameraPhoto
 * shrinks the image into cells, scores cross-shaped blobs with crossScore and drops line segments
 * with longline. It then merges nearby candidates, takes two lattice vectors from close pairs and
 * samples a 5×5 lattice with nearDot.
 */
package com.zalvevik.pjs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.List;

public class zalvevik extends Activity {
	static final private int ACTION_TAKE_PHOTO = 2;
	static final private int SHOW_NEXT = 134;
    private Bitmap mImageBitmap;
	/**
	 * Static, so a recreated instance does not start a second capture while one is pending. It is
	 * reset to 0 just before each finish call, so the next launch takes a photo.
	 */
	private static int state2 = 0;
	private static int takingp = 0;
	
	public static MediaPlayer m1 = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	if (state2!=1) {
	    	Intent p = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      
	        startActivityForResult(p, ACTION_TAKE_PHOTO);
	        state2 = 1;
    	}
	}

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

      switch (requestCode) {
        case ACTION_TAKE_PHOTO:
          if (resultCode == RESULT_OK) {
            handleSmallCameraPhoto(intent);
          } else{
        	  state2 = 0;
        	  finish();
          }
          break;
        // s returns OK from b4, which loops back to a new capture. A cancel from b3 or from the
        // back button ends this activity.
        case SHOW_NEXT: 
        	if (resultCode == RESULT_OK) {
        		Intent p = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      
      	        startActivityForResult(p, ACTION_TAKE_PHOTO);
        	} else {
				state2 = 0;
			    finish();
        	}  
      }
      
  }

  
  private void handleSmallCameraPhoto(Intent intent) {
	  
    Bundle extras = intent.getExtras();
    // Without an output location the camera app returns only a small preview bitmap under the
    // "data" extra.
    mImageBitmap = (Bitmap) extras.get("data");
    int W, H;
    W = mImageBitmap.getWidth();
    H = mImageBitmap.getHeight();
    int b = 0;
    int fff = 0;
    String st = "";
    int[] pixels = new int[W*H];
    int[] cells = new int[W*H];
    // Each candidate fills three slots: score, cell column, cell row.
    int[] candidates = new int[1186];
    int[] dots = new int[1186];
    mImageBitmap.getPixels(pixels, 0, W, 0, 0, W, H);
    int clx = 0, cly = 0, cx = 0, cy = 0, clx2=0, cly2=0;
    int t, d, d2, c, ii;
    int m=0, n=0, bbb=0, tt=0, bb=0; 
    int num1, num2, num3, y1, x1; 
    int bb1, bb2, xx, yy, tcr, c2;
    int[] SlopeP, SlopeN;
    
    
	int step;
	// The grid is about 75 cells across the shorter side. That side must be at least 75 pixels, or
	// step is 0 and the divisions below fail.
	if (W > H)
		step = H / 75;
	else
		step = W / 75;
    
	for (int v = 0; v < H; v+=step) {
		for (c = 0; c < W; c+=step) {
			// For an opaque ARGB pixel, dividing by 65536 gives roughly the red channel minus 256.
			// Negating and dividing by 180 therefore makes a cell 1 when red is at most about 75,
			// and 0 otherwise.
			cells[c / step + (v / step) * (W / step)] = -(pixels[v * W + c] / (256*256)) / 180;
		}
	}		

	for (int v = 0; v < H/step; v++) {
		for (c = 0; c < W/step; c++) {
			// For example, three set cells on each side horizontally and two above and below give
			// 6 + 4 = 10. Each axis adds at most 30.
			ii = crossScore(cells,v,c,H/step,W/step);
			// A candidate is dropped when, in some direction, it continues a straight run longer
			// than its score allows, since that marks a line rather than a dot.
			if (ii>5 && longline(cells, c, v, W/step, H/step, ii*2/4) == 0) {
				candidates[n] = ii;
				candidates[n + 1] = c;
				candidates[n + 2] = v;
				n+=3;
				// candidates holds at most 395 triples. Finding more ends the analysis and opens s
				// with section 0.
				if (n > 1180) {
					Intent i2 = new Intent(getApplicationContext(), s.class); 
					i2.putExtra("S", 0);
			        startActivityForResult(i2, SHOW_NEXT);
					return;
				}					
			}
		}
	}
	
	for (b = 0; b < n; b+=3) {
		for (t = 0; t < n; t+=3) {
			// Two candidates closer than score²/16 + 1.5·score + 6 (squared cells) are merged. For
			// score 8 the limit is 4 + 12 + 6 = 22.
			if (b != t && candidates[b] > 0 && candidates[t] > 0 && (candidates[b+1] - candidates[t+1])*(candidates[b+1] - candidates[t+1]) + (candidates[b+2] - candidates[t+2])*(candidates[b+2] - candidates[t+2]) <= candidates[b]*candidates[b]/16+1.5*candidates[b]+6) {
				// The higher score survives. On a tie the entry at t is cleared.
				if (candidates[b] >= candidates[t]) {
					candidates[t] = 0;
				}
				else {
					candidates[b] = 0;
				}
			}
		}
	}
	
	
	
	int jy = 0;
	
	st = st + "\n";
	m = 0;
	jy = 0;
	// Surviving triples are packed into dots, and m is their count times 3.
	for (c = 0; c < n; c+=3) { 
			if (candidates[c]>0) { 
				dots[m]= candidates[c]; 
				dots[m+1]= candidates[c+1]; 
				dots[m+2]= candidates[c+2]; 
				m+=3; 
				jy=jy+3;
			} 
	}  				
	st = st + fff + "}" + W + " " + H + " " + dots[0] + " " + dots[1];		    			         
	
    int size = 0;
	// Starting at 5200 means pairs more than about 72 cells apart are never chosen. With fewer
	// than two dots, clx and cly stay 0.
	d = 5200;
	bbb = 0;
	clx2 = 0;
	cly2 = 0;
	clx = 0;
	cly = 0;
	int startp = 0;
	for (b = 0; b < m; b+=3) {
		for (t = 0; t < m; t+=3) {
			if (b != t) {
				xx = dots[b + 1] - dots[t + 1];
				yy = dots[b + 2] - dots[t + 2];
				// (clx, cly) ends as the vector from dot b to dot t of the closest pair.
				if (d > xx * xx + yy * yy) {
					d = xx * xx + yy * yy;
					clx = -xx;
					cly = -yy;
					startp = t;
					bbb = b;
				}
			}
		}
	}
					
	// size is the squared tolerance for treating two vectors as equal. A score of 8 gives 4.
	size = dots[startp]*dots[startp]/16;
	d2 = 5200;
	bb = 0;
	tt = 0;
		for (b = 0; b < m; b+=3) {
			for (t = 0; t < m; t+=3) {
				if (b != t) {
					xx = dots[b + 1] - dots[t + 1];
					yy = dots[b + 2] - dots[t + 2];
					// The second vector must differ from the first, its negation and both doubles,
					// so it points along a different lattice direction rather than further along
					// the same row.
					if (nearVector(clx,cly,xx,yy,size) == 0) {
						if (nearVector(clx,cly,-xx,-yy,size) == 0) {
							if (nearVector(clx,cly,xx*2,yy*2,size) == 0) {
								if (nearVector(clx,cly,-xx*2,-yy*2,size) == 0) {
									if (d2 > xx * xx + yy * yy) {
										d2 = xx * xx + yy * yy;
										clx2 = -xx;
										cly2 = -yy;
										bb = b;
										tt = t;
									}
								}
							}
						}
					}
				}
			}
		}

	st = st + "\nclx2:" + clx2 + " clx:" + clx + "\n"; 

	st = st + "cly2:" + cly2 + "(" + dots[bb] +"," + dots[tt] + ") cly:" + cly + " (" + dots[bbb] +"," + dots[startp] + ")\n";
	
    int slope2 = 0;
    
	st = st + "c";
	// In the first two branches SlopeP ends up as the vector whose x and y share a sign. The later
	// branches handle zero components. If none matches, slope2 stays 0.
	if (clx2 * cly2 > 0 && clx * cly < 0)
		slope2 = 1;
	else {
		st = st + "q";
		if (clx2 * cly2 < 0 && clx * cly > 0)
			slope2 = 0;
		else {
			st = st + "r";
				if (cly == 0)
					slope2 = 0;
				else {
					st = st + "s";
					if (cly2 == 0)
						slope2 = 1;
					else {
						st = st + "t";
						if (clx2 == 0) {
							if (clx > 0)
								slope2 = 0;
							else if (clx < 0)
								slope2 = 1;
						} else {
							st = st + "v";
							if (clx == 0) {
								if (clx2 > 0)
									slope2 = 1;
								else if (clx2 < 0)
									slope2 = 0;
							} else {
								st = st + "w";
								if (clx2 * cly2 > 0 && clx * cly > 0) {
									if (clx2 > clx)
										slope2 = 1;
									else
										slope2 = 0;
								} else if (clx2 * cly2 < 0 && clx * cly < 0) {
									if (clx2 > clx)
										slope2 = 1;
									else
										slope2 = 0;
								}
							}
						}
					}
				}
		}
	}
	st = st + " slope2:" + slope2 + "\n";

	// Only indices 1 and 2 are used, holding x and y.
	SlopeP = new int[3];
	SlopeN = new int[3];
	if (slope2 == 1) {
		SlopeN[1] = clx;
		SlopeN[2] = cly;
		SlopeP[1] = clx2;
		SlopeP[2] = cly2;
	} else {
		SlopeN[1] = clx2;
		SlopeN[2] = cly2;
		SlopeP[1] = clx;
		SlopeP[2] = cly;
	}
	



	// The dot nearest the grid centre, W/(2·step) and H/(2·step) in cells, becomes the lattice origin.
	d = 5200;
	for (b = 0; b < m; b+=3) {
			xx = dots[b + 1] - W / (step*2);
			yy = dots[b + 2] - H / (step*2);
			if (d > xx * xx + yy * yy) {
				d = xx * xx + yy * yy;
				startp = b;
			}
	}
				
	cx = dots[startp + 1];
	cy = dots[startp + 2];
	size = dots[startp];
	int dotCount = 0;
	int lattice[][] = new int[6][6];
	int regs[][] = new int[6][6];
        // Sample points sit at origin + cy·SlopeP + cx·SlopeN and are stored at indices 1 to 5.
        // Row 0 and column 0 stay 0.
        for (cx=-2; cx<=2; cx=cx+1) {
        	for (cy=-2; cy<=2; cy=cy+1) {
		        xx = cy * SlopeP[1] + cx * SlopeN[1] + dots[startp + 1];
		        yy = cy * SlopeP[2] + cx * SlopeN[2] + dots[startp + 2];
		        // The match radius squared is score²/16 + score + 4. For score 8 that is 4 + 8 + 4
		        // = 16.
		        tcr = dots[startp]*dots[startp]/16 + dots[startp] + 4;
		        lattice[cx+3][cy+3] = nearDot(xx, yy, dots, m, tcr);
        	}
        }
    	for (cx=-2; cx<=2; cx=cx+1) {
        	for (cy=-2; cy<=2; cy=cy+1) {
        		bb1 = dots[lattice[cx+3][cy+3] + 1];
        		bb2 = dots[lattice[cx+3][cy+3] + 2];
        		st=st + lattice[cx+3][cy+3] + " ";
        		{
	        		 // Afterwards each of the 25 entries is 0 or 1, and dotCount is how many
	        		 // sample points found a dot.
	        		 if (lattice[cx+3][cy+3] >= 1) {
	        			 lattice[cx+3][cy+3]=1; 
	        			 dotCount++;
	        		 }
        		}
        	}
        	st = st + "\n";
        }
    	
    	int max2 = 0;
    	int xx2m=0;
    	int yy2m=0;
    	
		// Picks the 3×3 window with the most dots. Because of the strict >, the first such window
		// in loop order wins. xx2m and yy2m range over 0 to 2, so the window covers indices xx2m+1
		// to xx2m+3.
		for (y1=1; y1<=3; y1++) {
        	for (x1=1; x1<=3; x1++) {
        		int x2 = lattice[x1][y1] + lattice[x1+1][y1] + lattice[x1+2][y1] + lattice[x1][y1+1] + lattice[x1+1][y1+1] + lattice[x1+2][y1+1] + lattice[x1][y1+2] + lattice[x1+1][y1+2] + lattice[x1+2][y1+2];
        		if (x2 > max2){
        			max2 = x2;
        			xx2m = x1-1;
        			yy2m = y1-1;
        		}
        	}
		}
		int num;
    	
    	// read the 3x3 dot pattern in four orientations and keep the smallest code
    	num = 0;
    	num1 = 0;
    	num2 = 0;
    	num3 = 0;
    	c2 = 1;
    	// The first cell read gets weight 1 and the ninth gets 256, so each reading is 0 to 511.
    	// num1 reads the same cells in the reverse order.
    	for (xx=xx2m+3; xx>=xx2m+1; xx=xx-1) {
        	for (yy=yy2m+3; yy>=yy2m+1; yy=yy-1) {
        		num = num + c2*lattice[xx][yy];
        		c2 = c2 * 2;
        	}    		
    	}
    	c2 = 1;
    	for (xx=xx2m+1; xx<=xx2m+3; xx=xx+1) {
        	for (yy=yy2m+1; yy<=yy2m+3; yy=yy+1) {
        		num1 = num1 + c2*lattice[xx][yy];
        		c2 = c2 * 2;
        	}    		
    	}
    	if (num > num1) {
    		num = num1;
    	}  
    	c2 = 1;
    	for (yy=yy2m+1; yy<=yy2m+3; yy=yy+1) {
        	for (xx=xx2m+3; xx>=xx2m+1; xx=xx-1) {
        		num2 = num2 + c2*lattice[xx][yy];
        		c2 = c2 * 2;
        	}    		
    	}
    	if (num > num2) {
    		num = num2;    	
    	}    	
    	c2 = 1;
    	for (yy=yy2m+3; yy>=yy2m+1; yy=yy-1) {
        	for (xx=xx2m+1; xx<=xx2m+3; xx=xx+1) {
        		num3 = num3 + c2*lattice[xx][yy];
        		c2 = c2 * 2;
        	}    		
    	}
    	if (num > num3) {
    		num = num3;   
    	}     	
		// These codes, and 254 when more than 10 of the 25 sample points found dots, are all sent
		// on as 199.
		if (num==109 || num==31 || num==62 || (dotCount>10 && num==254)) {
			num = 199;
		}
    	
	// SHOW_NEXT routes the result of s back to onActivityResult.
	Intent i2 = new Intent(getApplicationContext(), s.class); 
	i2.putExtra("S", num);
    startActivityForResult(i2, SHOW_NEXT);
    
    
  }

 
  
  private void pall(int[] cells, int W, int H, int step, int[] candidates, int n) {
    for (int v = 10; v < H -10; v+=step) {
      for (int c = 0; c < W; c+=step) {
      	for (int k=0; k < n; k+=3) {
      		if (candidates[k + 1] == c / step && candidates[k + 2] == v / step) {
      		}
      	}
      }
    }  
  }

  /**
   * Returns 0 unless the centre cell is set. Otherwise it counts set cells outward, alternating
   * one step left then one step right and stopping at the first gap or grid edge, then does the
   * same vertically, up to 15 steps per axis.
   */
  private int crossScore(int[] cells, int y, int x, int y1, int x1) {
	  int val = 0;
  
	  if (cells[y * x1 + x] >= 1) {
		  for (int c = 1; c < 16; c++) {
			  if (! (x - c >= 0 && cells[x - c + y * x1]>0))
				  break;
			  val++;
			  if (! (x + c < x1 && cells[x + c + y * x1]>0))
				  break;
			  val++;
		  }
		  for (int c = 1; c < 16; c++) {
			  if (! (y - c >= 0 && cells[(y-c) * x1 + x]>0))
				  break;
			  val++;
			  if (! (y + c < y1 && cells[(y+c) * x1 + x]>0))
				  break;
			  val++;
		  }
	  }

	  return val;

  }  
  
  /**
   * Returns 1 as soon as any dot lies within squared distance size of (x, y), and 0 when none does
   * or n is 0.
   */
  private int nearDot(int x,int y,int[] dots,int n, int size) {
          for (int k=0; k < n; k+=3) {
          	if ((x - dots[k + 1])*(x - dots[k + 1]) + (y - dots[k + 2])*(y - dots[k + 2]) <= size)
          		return 1;
          }
    return 0; 
  }

  /**
   * With len = score/2 and lenl = len·2/3 (score 12 gives 6 and 4), it returns 1 if lenl
   * consecutive set cells follow to the right or below, or len follow to the left or above. A
   * direction is checked only when that whole span fits inside the grid.
   */
  private int longline(int[] cells, int x, int y, int W, int H, int len) {
	int a1 = 0, a2=0, a3=0, a4=0;
	int lenl = len*2/3;
	
	if (x+lenl < W) {
		for (int k = x + 1; k <= x+lenl; k++) {
			if (cells[y*W + k] >= 1) {
				a1++;
			}
			else
				break;
		}
		if (a1 >= lenl)
			return 1;
	}
	
	if (x-len >= 0) {
		for (int k = x - 1; k >= x-len; k--) {
			if (cells[y*W + k] >= 1) {
				a2++;
			}
			else
				break;
		}
		if (a2 >= len)
			return 1;
	}	
	
	if (y+lenl < H) {
		for (int k = y + 1; k <= y+lenl; k++) {
			if (cells[k*W + x] >= 1) {
				a3++;
			}
			else
				break;
		}
		if (a3 >= lenl)
			return 1;
	}	
	
	if (y-len >= 0) {
		for (int k = y - 1; k >= y-len; k--) {
			if (cells[k*W + x] >= 1) {
				a4++;
			}
			else
				break;
		}
		if (a4 >= len)
			return 1;
	}	

	
	return 0;
  }
  
  /**
   * Returns 1 when the two vectors differ by at most size in squared length.
   */
  private int nearVector(int x,int y,int xx,int yy,int size) {
          if ((x - xx) * (x - xx) + (y - yy) * (y - yy) <= size)
        	  return 1;
          return 0;
  }
    
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

  }
  
  /**
   * True when at least one activity resolves the action with MATCH_DEFAULT_ONLY.
   */
  public static boolean isIntentAvailable(Context context, String action) {
      final PackageManager packageManager = context.getPackageManager();
      final Intent intent = new Intent(action);
      List<ResolveInfo> list =
              packageManager.queryIntentActivities(intent,
                      PackageManager.MATCH_DEFAULT_ONLY);
      return list.size() > 0;
  }
}
