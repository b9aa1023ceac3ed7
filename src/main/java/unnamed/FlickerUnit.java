/*
 * Moves an actor that never blocks and ignores every hit. Each updateState sets the flip attrs[16]
 * from the direction attrs[15]. It takes the speed stats[2] from frame data when that data is
 * nonzero, and in states 0 to 14 it calls onIdle to step the actor.
 */
package unnamed;

import compat.lcdui.Canvas;

/**Scene actor that now and then switches between directions 0 and 1 while it moves**/
public final class FlickerUnit extends SceneActor{
  @Override
  public final void paint(Canvas g,int c,int d){
    SpriteSheet sheet=super.getSpriteSheet();//sprite sheet of this actor
    if(sheet!=null){
      if(hasClassFlag(4))
        sheet.drawCellWithState(g,attrs[7],animCounter[0],c,d,attrs[16]==0,clipRect);
      else
        sheet.drawCommands(g,attrs[7],animCounter[0],c,d,attrs[16]==0);//c and d are the screen position to draw at
      if(!this.hasFlags(8192)){
        super.drawFloatingTexts(g,c,d);
        if(this.attrs[3]!=8&&!this.hasClassFlag(8))
          this.hasClassFlag(16);
        super.drawPendingItem(g,c,d-50);
        super.playAttackSound(g,c,d-55);
      }
    }
  }
  @Override
  public final boolean isBlocking(){
     return false;
  }
  /**
   * States 9 to 14 map to animations 10 to 15, so animation 9 is never selected.
   */
  public static final short[][] stateFrames={{0},{1},{2},{3},{4},{5},{6},{7},{8},{10},{11},{12},{13},{14},{15}};


  @Override
  public final boolean canCollideWith(SceneActor ptr,int damage){
    return false;
  }
  @Override
  public final byte[][] getFrameTable(){
    return null;
  }


  @Override
  public final void initialize(){
    stats=new short[19];
    stats[2]=(short)(super.getAnimLength());
  }
  @Override
  public final void onIdle(){
    stateTick++;
    // The check passes once stateTick reaches 16, so a turn is tried every 16 calls. A passing
    // chance(30) roll sets direction 1 when it is 0 and sets 0 for any other value, so a direction
    // of 4 becomes 0. No turn happens while stats[2] is 0.
    if(stateTick>15){
      stateTick=0;
      if(ResourceLoader.chance(30)&&stats[2]!=0){//now and then turn around
        if(attrs[15]==0)
          attrs[15]=1;
        else
          attrs[15]=0;
      }
    }
    super.moveWithCollision(this.attrs[15],this.stats[2],this.stats[2]);
      }
  @Override
  public final void refreshState(){
    super.setAnimIndex(stateFrames[this.attrs[3]][0]);
  }
  @Override
  public final boolean updateState(){
    //the flip flag follows the current direction
    switch(this.attrs[15]){
      case 0:{
        this.attrs[16]=0;
        break;
    	}
      case 1:{
        this.attrs[16]=1;
        break;
      }
      case 4:{
        this.attrs[16]=0;
        break;
    	}
      case 5:{
        this.attrs[16]=1;
        break;
      }
      case 6:{
        this.attrs[16]=0;
        break;
    	}
      case 7:{
        this.attrs[16]=1;
        break;
      }
    }
    // Frame data of 0 leaves the previous speed in place.
    if(super.isAnimComplete()&&super.getFrameData()!=0){
      this.stats[2]=(short)(super.getFrameData());}
    if(!super.tryRemove()){
        switch(this.attrs[3]){
          case 0:
          case 1:
          case 2:
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:{
            this.onIdle();
            break;
          }
      }
    }
    return false;
  }
}
