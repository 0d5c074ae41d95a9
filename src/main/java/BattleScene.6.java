import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class BattleScene 
{
	static BattleScene instance;

	boolean dirty;

    private short moveTick;

    private byte footmanCount;
    private byte archerCount;
    private byte mageCount;

	private SpriteSheet2 canvas;

    private int[] livingUnitsByFactionX;

    MonsterData[] units;

    BattleData[] armies;

    private byte actionType;

    /** Digit strip used by drawNumber2 */
    private Image digitsImage;

    /** Set once slots 15..34 are all empty */
    private boolean enemyWiped;
    
    private Image[] unitImages;
    
    private short frameCounter;

    private static Random random = new Random(System.currentTimeMillis());
    public static int randomInRange(int min, int max)
    {
        return Math.abs(random.nextInt() % (max - min + 1)) + min;
    }
   

	private static byte[] prependByte(byte[] arr, byte val) {
		 byte[] tempby = new byte[arr.length + 1];
		 for (byte i = 1;i < tempby.length; i++){
			 tempby[i] = arr[i-1];
		 }
		 tempby[0] = val;
		 return tempby;
	}
  
    /** While set, placeUnit records the new cell in pendingPlacement instead of the grid */
    private boolean summoning;
    /** Row, column and slot of a deferred placement */
    private byte[] pendingPlacement;
    
    public byte bagCount;
    public byte cursorRow;

    public static byte mode;
    public static byte difficulty;

	private Player bgm;

    String[] dialogTexts;

    private boolean autoMode;

    byte phase;

    byte subPhase;

    private byte turnSide;

private void drawNumber2(Graphics g, int value, int type, int x, int y) {
    int ty = 0;
    switch (type) {
        case 16711680: ty = 9; break; // Red digits
        case 5302934:  ty = 0; break; // Green digits
    }
    x += 5; // Digits are drawn right to left
    do {
        x -= 7;
        int sx = value % 10;
        value /= 10;
        g.setClip(x, y, 6, 9);
        g.drawImage(this.digitsImage, x - (sx * 6), y - ty, 20);
    } while (value > 0);
}

    String[] itemNames;

	private short cursorPixelY;

	private short cursorPixelX;

    byte phase2;

    private byte menuCursor;

    private short[] itemIds;

    private SpriteSheet[] animations;

    /** Effect animation of the skill being performed */
    private SpriteSheet effectAnim;

    private short animFrame;

    private PlayerData[] skills;

	/** Units affected by the current placement or action */
    private byte[] targets;
    
    private byte activeUnit2;
	
    /** Range overlay per cell, 2 marks a cell in range */
    private byte[][] rangeGrid;

    /** Unit slot per cell, 0 for none */
    private byte[][] occupancy;

	/** Non-zero cells cannot receive a unit */
    private byte[][] blockGrid;

    /** Grid dimensions */
    private short gridCols;

    private short gridRows;

    private byte tileWidth;

    private byte tileHeight;

    private short originRow;
    
    private short originCol;

    private short offsetX;

    private short offsetY;

	
	private void loadUnitSprite(byte unitIndex) {
		if (this.animations[unitIndex]==null){
			 if (unitIndex>=11 && unitIndex<=14){
				 animations[unitIndex] = new SpriteSheet("c/11.ani");
		         animations[unitIndex].loadImages("c/");
		         unitImages[unitIndex] = ImageLoader.loadResourceImage("c/"+11+".ps");
			 }else{
				 animations[unitIndex] = new SpriteSheet("c/"+unitIndex+".ani");
		         animations[unitIndex].loadImages("c/");
		         unitImages[unitIndex] = ImageLoader.loadResourceImage("c/"+unitIndex+".ps");
			 }
	    }	
    }

    public final boolean placeUnit(byte unitType, byte faction, byte targetX, byte targetY, boolean placeSpawn) {
		byte x = -1;
		byte y = -1;
	
		// First free cell at or next to the target, in scan order
	    findSpot:
        for (byte row = 0; row < rangeGrid.length; row++) {
             for (byte col = 0; col < rangeGrid[row].length; col++) {
                 if (Math.abs(row - targetX) + Math.abs(col - targetY) <= 1)
					if (this.occupancy[row][col] == 0 && blockGrid[row][col]==0){
					   x = row;
	                   y = col;
	                   break findSpot;
					}
					
            }
        }
                          
	    if (x<0 || y<0) return false;

		if (!placeSpawn){
			// Without spawn search the unit goes on the target cell itself
			x = targetX;
			y = targetY;
		}
		
		if (isFriendlyType(unitType)) {
			if (unitType<4){
				// Leader slot: put the existing unit back on the field
				units[unitType].rank = x;
				units[unitType].flag = y;
				this.occupancy[x][y] = unitType;
				units[unitType].dead = true;
				units[unitType].baseHp = (short) (20 + (((units[unitType].flag - originCol) * tileWidth) + offsetX));
				units[unitType].baseMp = (short) (((units[unitType].rank - originRow) * tileHeight) + offsetY);
				targets = new byte[1];
				targets[0] = unitType;
		        this.armies[1].typeA++;
		        units[unitType].minLevel = units[unitType].exp;
		        units[unitType].maxLevel = units[unitType].gold;
	            recalcStats(unitType, true, false);
			}else{
		        units[unitType] = new MonsterData(unitType, isFriendlyType(unitType));
		        units[unitType].size = unitType;
	            loadUnitSprite(units[unitType].size);
		        
				units[unitType].rank = x;
				units[unitType].flag = y;
				this.occupancy[x][y] = unitType;
				units[unitType].baseHp = (short) (20 + (((units[unitType].flag - originCol) * tileWidth) + offsetX));
				units[unitType].baseMp = (short) (((units[unitType].rank - originRow) * tileHeight) + offsetY);
				targets = new byte[1];
				targets[0] = unitType;
			}
	           
	        switch (faction){
	              case 1:
	                footmanCount++;
	                units[unitType].element = 1;
					this.armies[1].typeC += units[unitType].skillCount;
	                break;
	              case 2:
	                archerCount++;
	                units[unitType].element = 2;
					this.armies[2].typeC += units[unitType].skillCount;

	                break;
	              case 3:
	                 mageCount++;
	                 units[unitType].element = 3;
					 this.armies[3].typeC += units[unitType].skillCount;

	                 break;
	         }
            computeReachable();

            return true;

		}else{
			   switch (faction){
	              case 1:
		             for (byte i = 4; i < 15; i++) {     
			              if (units[i] == null){
			                 footmanCount++;
			                 units[i] = new MonsterData(unitType, isFriendlyType(unitType));
			                 units[i].element = 1;
			                 units[i].size = unitType;
		                     loadUnitSprite(units[i].size);
		                     
		 					 units[i].rank = x;
							 units[i].flag = y;
							 if (summoning) {
								 pendingPlacement = new byte[3];
								 pendingPlacement[0] = x;
								 pendingPlacement[1] = y;
								 pendingPlacement[2] = i;
							 } else {
							 this.occupancy[x][y] = i;
							 }
							 
			                 this.armies[1].typeC += units[i].skillCount;

			                 units[i].baseHp = (short) (20 + (((units[i].flag - originCol) * tileWidth) + offsetX));
			     			 units[i].baseMp = (short) (((units[i].rank - originRow) * tileHeight) + offsetY);
			     			targets = new byte[1];
			     			targets[0] = i;
							 
			                 computeReachable();
			                 return true;
					      }
					   }
	                  break;
	              case 2:
		             for (byte i = 18; i <= 35; i++) {
			              if (units[i] == null){
			                 archerCount++;
			                 units[i] = new MonsterData(unitType, isFriendlyType(unitType));
			                 units[i].element = 2;
			                 units[i].size = unitType;
		                     loadUnitSprite(units[i].size);

		 					 units[i].rank = x;
							 units[i].flag = y;
							 if (summoning) {
								 pendingPlacement = new byte[3];
								 pendingPlacement[0] = x;
								 pendingPlacement[1] = y;
								 pendingPlacement[2] = i;
							 } else {
							 this.occupancy[x][y] = i;
							 }
			                 this.armies[2].typeC += units[i].skillCount;

			                 units[i].baseHp = (short) (20 + (((units[i].flag - originCol) * tileWidth) + offsetX));
			     			 units[i].baseMp = (short) (((units[i].rank - originRow) * tileHeight) + offsetY);
			     			targets = new byte[1];
			     			targets[0] = i;

			                 computeReachable();
			                 return true;
					      }
					   }
	                  break;
	              case 3:
		             for (byte i = 35; i <= 60; i++) {
			              if (units[i] == null){
			                 mageCount++;
			                 units[i] = new MonsterData(unitType, isFriendlyType(unitType));
			                 units[i].element = 3;
			                 units[i].size = unitType;
		                     loadUnitSprite(units[i].size);
		                     
		 					 units[i].rank = x;
							 units[i].flag = y;
							 if (summoning) {
								 pendingPlacement = new byte[3];
								 pendingPlacement[0] = x;
								 pendingPlacement[1] = y;
								 pendingPlacement[2] = i;
							 } else {
							 this.occupancy[x][y] = i;
							 }

			                 this.armies[3].typeC += units[i].skillCount;

			                 units[i].baseHp = (short) (20 + (((units[i].flag - originCol) * tileWidth) + offsetX));
			     			 units[i].baseMp = (short) (((units[i].rank - originRow) * tileHeight) + offsetY);
			     			targets = new byte[1];
			     			targets[0] = i;

			                 computeReachable();
			                 return true;
					      }
					   }
	                  break;
	         }
		}
		
	    return false;
	}
	
	private void applyAttackResult(byte attacker, byte side, byte cellX, byte cellY) {
	    this.occupancy[cellX][cellY] = 0;
	      int won;
	        switch (side){
	         case 1:
	           if (isFriendlyType(attacker)){
	        	 // A friendly unit leaves the field but keeps its slot
	        	 this.armies[1].typeC -= units[attacker].skillCount;
	        	 units[attacker].dead = false;
	        	 units[attacker].rank = -10;
	        	 units[attacker].flag = -10;
			     this.armies[1].typeA--;
	        	 footmanCount--;
	        	 break;
	           }
	        		 
	           this.armies[1].typeC -= units[attacker].skillCount;
	           footmanCount--;
      		   units[attacker] = null;
	           break;	      
	         case 2:
	        	 this.armies[2].typeC -= units[attacker].skillCount;
        		 units[attacker] = null;
	             archerCount--;
                  won = 1;
                  // Set only when no unit is left in slots 15..34
                  for (byte b = 15; b < 35; b++) {
                     if (units[b] != null) {
                         won = 0;
                     }
                  }
	              if (won != 0) {									 
				     enemyWiped = true;
				     moveTick = 0;
	              }
	           break;	    
	         case 3:
	           this.armies[3].typeC -= units[attacker].skillCount;
	           units[attacker] = null;
	           mageCount--;
	           break;
	        }

	        computeReachable(); 		
	        
	        System.gc();
		
	}
	
	  private boolean performAction(byte type, byte kind, byte victim) {

			menuCursor = 0;

			boolean boo = false;
			switch (skills[victim].kind){
			  case 1:
				if (skills[victim].attack>0){
					findTargets(type,skills[victim].attack);					
				    if (targets.length==0){
					 GameCanvas.showMessage("范围内无目标");
				     return false;
				    }else{
				      for (byte i = 0; i < targets.length; i++)
				    	useSkill(type, targets[i], victim, (byte) 1);
				    	boo = true;
				    }
				}else{
					boo = true;
			    	targets = new byte[1];
			    	targets[0] = kind;
			    	useSkill(type, kind, victim, (byte) 1);
				}
				break;
			  case 2:
					if (skills[victim].attack>0){
						findTargets(type,skills[victim].attack);					
					    if (targets.length==0){
						 GameCanvas.showMessage("范围内无目标");
					     return false;
					    }else{
					      for (byte i = 0; i < targets.length; i++)
						    	useSkill(type, targets[i], victim, (byte) 2);
					    	boo = true;
					    }
					}else{
				    	boo = true;
				    	targets = new byte[1];
				    	targets[0] = kind;
				    	useSkill(type, kind, victim, (byte) 2);
				    	 
					}
				break;
			  case 5:// Summon
				  this.summoning = true;
					byte type2 = units[type].element;
					byte lx = units[type].rank;
					byte ly = units[type].flag;
					
					// Remove the summoner's side units whose type passes isSpecialTile
					switch (type2) {
					case 1:
						for (int it = 1; it < 15; it++) {
							if (units[it] != null)
								if (isSpecialTile(units[it].size)) {
								    this.itemIds[0]=0;
									this.actionType = 7;
									this.setPhase((byte) 9);
									
							        animations[it] = null;
							        unitImages[it] = null; 
							           
							        applyAttackResult((byte) it, units[it].element,units[it].rank, units[it].flag);
								}								
						}
						break;
					case 2:
						for (int it = 15; it <= 35; it++) {
							if (units[it] != null)
								if (isSpecialTile(units[it].size)) {
								    this.itemIds[0]=0;
									this.actionType = 7;
									this.setPhase((byte) 9);

									applyAttackResult((byte) it, units[it].element,units[it].rank, units[it].flag);
								}								
					    }
						break;
					case 3:
						for (int it = 35; it <= 60; it++) {
							if (units[it] != null)
								if (isSpecialTile(units[it].size)) {
								    this.itemIds[0]=0;
									this.actionType = 7;
									this.setPhase((byte) 9);

									applyAttackResult((byte) it, units[it].element,units[it].rank, units[it].flag);
								}									
						}
						break;
					
					}
			    
			    boolean ok = placeUnit(skills[victim].stance, type2, lx, ly, true);
			    if (!ok) {
					GameCanvas.showMessage("周围无空间");
					GameCanvas.log("周围无空间");
				}
				
				if (ok) {
			    	boo = true;
			    }else{
			    	this.summoning = false;
			    	boo = false;
			    }
				
				break;
			}
		
			if (boo) {
			     effectAnim = new SpriteSheet("s/"+skills[victim].checksum+".ani");
			     effectAnim.loadImages("s/");
			     animFrame = (short) 0;
			     activeUnit2 = type;
			     
			     // Face the cursor cell
			     if (units[type].rank > ((int) (cursorPixelX / tileHeight))) {
			    	 units[type].race = 2;
			     }else if (units[type].rank < ((int) (cursorPixelX / tileHeight)) ){
			    	 units[type].race = 3;
			     }
			     
			     if (units[type].flag > ((int) (cursorPixelY / tileWidth))) {
			    	 units[type].race = 4;
			     }else if (units[type].flag < ((int) (cursorPixelY / tileWidth)) ){
			    	 units[type].race = 1;
			     }

			     if (type == kind && boo) {
			    	 units[type].race = 3;
			     }

			    units[type].index = 0;
			    units[type].maxLevel -= skills[victim].mp;
			    units[type].alive = true;
			    units[type].visible = true;
			}		    
		    
			return boo;
	}

	private void findTargets(byte type, byte r) {
		targets = new byte[0];
		byte a = (byte) (cursorPixelX / tileHeight);
		byte b = (byte) (cursorPixelY / tileWidth);
		
		    switch (r) {
			case 2:                            	
				if (a-1 >=0 && b-1 >=0)
				if (occupancy[a-1][b-1] != 0)
				if (units[type].element!=units[occupancy[a - 1][b -1]].element)
				targets = prependByte(targets, occupancy[a - 1][b-1]);
				
				if (a+1 <gridCols && b+1 <gridRows)
				if (occupancy[a+1][b+1] != 0)
				if (units[type].element!=units[occupancy[a + 1][b + 1]].element)
				targets = prependByte(targets, occupancy[a+1][b+1]);
				
				if (a-1 >=0 && b+1 <gridRows)
				if (occupancy[a-1][b+1] != 0)
				if (units[type].element!=units[occupancy[a - 1][b + 1]].element)
				targets = prependByte(targets, occupancy[a -1][b+1]);
				
				if (a+1 <gridCols && b-1 >= 0)
				if (occupancy[a+1][b-1] != 0)
				if (units[type].element!=units[occupancy[a +1][b-1]].element)
				targets = prependByte(targets, occupancy[a+1][b-1]);
			case 1:
				if (occupancy[a][b] != 0)
				if (units[type].element!=units[occupancy[a][b]].element)
				targets = prependByte(targets, occupancy[a][b]);
				
				if (a-1 >=0)
				if (occupancy[a - 1][b] != 0)
				if (units[type].element!=units[occupancy[a-1][b]].element)
				targets = prependByte(targets, occupancy[a -1][b]);
				
				if (b-1 >=0)
				if (occupancy[a][b-1] != 0)
				if (units[type].element!=units[occupancy[a][b-1]].element)
				targets = prependByte(targets, occupancy[a][b-1]);
				
				if (a+1 <gridCols)
				if (occupancy[a+1][b] != 0)
				if (units[type].element!=units[occupancy[a +1][b]].element)
				targets = prependByte(targets, occupancy[a + 1][b]);
				
				if (b+1 <gridRows)
				if (occupancy[a][b+1] != 0)
				if (units[type].element!=units[occupancy[a][b+1]].element)
				targets = prependByte(targets, occupancy[a][b+1]);
				break;
			case 3:
				targets = prependByte(targets, occupancy[a][b]);
				
				if (units[type].rank==a){
					if (units[type].flag>b) {
						if (b-1 >=0)
						if (occupancy[a][b-1] != 0)
						if (units[type].element!=units[occupancy[a][b-1]].element)
						targets = prependByte(targets, occupancy[a][b-1]);
						
						if (b-2 >=0)
						if (occupancy[a][b-2] != 0)
						if (units[type].element!=units[occupancy[a][b-2]].element)
						targets = prependByte(targets, occupancy[a][b-2]);
						
					} else {
						if (b+1 <gridRows)
						if (occupancy[a][b+1] != 0)
						if (units[type].element!=units[occupancy[a][b+1]].element)
						targets = prependByte(targets, occupancy[a][b+1]);
					
						if (b+2 <gridRows)
						if (occupancy[a][b+2] != 0)
						if (units[type].element!=units[occupancy[a][b+2]].element)
						targets = prependByte(targets, occupancy[a][b+2]);
					}		
				}else if (units[type].rank>a){
					if (a-1 >=0)
					if (occupancy[a-1][b] != 0)
					if (units[type].element!=units[occupancy[a-1][b]].element)
					targets = prependByte(targets, occupancy[a -1][b]);
					
					if (a-2 >=0)
					if (occupancy[a-2][b] != 0)
					if (units[type].element!=units[occupancy[a-2][b]].element)
					targets = prependByte(targets, occupancy[a -2][b]);
				}else{
					if (a+1 <gridCols)
					if (occupancy[a+1][b] != 0)
					if (units[type].element!=units[occupancy[a +1][b]].element)
					targets = prependByte(targets, occupancy[a + 1][b]);
					
					if (a+2 <gridCols)
					if (occupancy[a+2][b] != 0)
					if (units[type].element!=units[occupancy[a +2][b]].element)
					targets = prependByte(targets, occupancy[a + 2][b]);	
				}				
				break;
			case 5:
				if (occupancy[a][b] != 0)
				if (units[type].element!=units[occupancy[a][b]].element)
				targets = prependByte(targets, occupancy[a][b]);
				
				if (units[type].rank==a){
					if (units[type].flag>b) {
						if (b-1 >=0)
						if (occupancy[a][b-1] != 0)
						if (units[type].element!=units[occupancy[a][b-1]].element)
						targets = prependByte(targets, occupancy[a][b-1]);
					} else {
						if (b+1 <gridRows)
						if (occupancy[a][b+1] != 0)
						if (units[type].element!=units[occupancy[a][b+1]].element)
						targets = prependByte(targets, occupancy[a][b+1]);
					}		
				}else if (units[type].flag==b){
					if (units[type].rank>a){
						if (a-1 >=0)
						if (occupancy[a-1][b] != 0)
						if (units[type].element!=units[occupancy[a-1][b]].element)
						targets = prependByte(targets, occupancy[a -1][b]);
					}else{
						if (a+1 <gridCols)
						if (occupancy[a+1][b] != 0)
						if (units[type].element!=units[occupancy[a +1][b]].element)
						targets = prependByte(targets, occupancy[a + 1][b]);
					}				
				}
				break;
			}
	}
	
	private void markRange(byte type, byte r) {
		byte a = (byte) (cursorPixelX / tileHeight);
		byte b = (byte) (cursorPixelY / tileWidth);
		
		for (byte x = 0; x < rangeGrid.length; x++) {
			for (byte y = 0; y < rangeGrid[x].length; y++) {
				rangeGrid[x][y] = 0;
			}
		}
		
		rangeGrid[a][b] = 2;
		
		switch (r) {
		case 2:                            
			if (a-1 >=0 && b-1 >=0)
			rangeGrid[a-1][b-1] = 2;
			
			if (a+1 <gridCols && b+1 <gridRows)
			rangeGrid[a+1][b+1] = 2;
			
			if (a-1 >=0 && b+1 <gridRows)
			rangeGrid[a-1][b+1] = 2;
			
			if (a+1 <gridCols && b-1 >= 0)
				rangeGrid[a+1][b-1] = 2;
			 
			if (a-1 >=0)
			rangeGrid[a-1][b] = 2;
			
			if (a+1 <gridCols)
				rangeGrid[a+1][b] = 2;
			
			if (b-1 >=0)
			rangeGrid[a][b-1] = 2;
			
			if (b+1 <gridRows)
			rangeGrid[a][b+1] = 2;
			break;
		case 1:
			if (a-1 >=0)
				rangeGrid[a-1][b] = 2;
				
			if (a+1 <gridCols)
				rangeGrid[a+1][b] = 2;
				
			if (b-1 >=0)
				rangeGrid[a][b-1] = 2;
				
			if (b+1 <gridRows)
				rangeGrid[a][b+1] = 2;
			break;
		case 3:
			if (units[type].rank==a){
				if (units[type].flag>b) {
					if (b-1 >=0)
					rangeGrid[a][b-1] = 2;
					
					if (b-2 >=0)
					rangeGrid[a][b-2] = 2;
					
				} else {
					if (b+1 <gridRows)
					rangeGrid[a][b+1] = 2;
					
					if (b+2 <gridRows)
					rangeGrid[a][b+2] = 2;
				}		
			}else if (units[type].rank>a){
				if (a-1 >=0)
				rangeGrid[a-1][b] = 2;
				
				if (a-2 >=0)
				rangeGrid[a-2][b] = 2;	
			}else{
				if (a+1 <gridCols)
				rangeGrid[a+1][b] = 2;
				
				if (a+2 <gridCols)
				rangeGrid[a+2][b] = 2;	
			}				
			break;
			case 5:
			if (units[type].rank==a){
				if (units[type].flag>b) {
					if (b-1 >=0)
					rangeGrid[a][b-1] = 2;
				} else {
					if (b+1 <gridRows)
					rangeGrid[a][b+1] = 2;
				}		
			}else{
				if (units[type].rank>a){
					if (a-1 >=0)
					rangeGrid[a-1][b] = 2;
				}else{
					if (a+1 <gridCols)
					rangeGrid[a+1][b] = 2;
				}				
				break;
			}
		}
	}

}
