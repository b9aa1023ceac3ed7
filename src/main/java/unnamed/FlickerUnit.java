package unnamed;

import platform.graphics.Canvas;

/**Scene actor that now and then switches between directions 0 and 1 while it moves**/
public final class FlickerUnit extends SceneActor{
  @Override
  public final void paint(Canvas g,int c,int d){
    SpriteSheet sheet=super.getAnimation2();//sprite sheet of this actor
    if(sheet!=null){
      if(testFlag(4))
        sheet.drawCellWithState(g,data[7],animState[0],c,d,data[16]==0,drawState);
      else
        sheet.drawCommands(g,data[7],animState[0],c,d,data[16]==0);//c and d are the screen position to draw at
      if(!this.hasFlag(8192)){
        super.drawFloatingTexts(g,c,d);
        if(this.data[3]!=8&&!this.testFlag(8))
          this.testFlag(16);
        super.drawPendingItem(g,c,d-50);
        super.playAttackSound(g,c,d-55);
      }
    }
  }
  @Override
  public final boolean canBeHit(){
     return false;
  }
  /**
   * states map to frames one to one up to 8; from state 9 on, the frame is one higher than the
   * state.
   */
  public static final short[][] stateFrames={{0},{1},{2},{3},{4},{5},{6},{7},{8},{10},{11},{12},{13},{14},{15}};


  /**
   * canBeHit and canCollideWith both return false, so hits never change this unit.
   */
  @Override
  public final boolean canCollideWith(SceneActor ptr,int damage){
    return false;
  }
  @Override
  public final byte[][] getAnimFrames(){
    return null;
  }


  @Override
  public final void initStats(){
    stats=new short[19];
    stats[2]=(short)(super.getAnimLength());
  }
  @Override
  public final void onIdle(){
    stateTicks++;
    // the turn check runs every 16 ticks; any direction other than 0 becomes 0, and a unit with
    // stats[2] at 0 never turns.
    if(stateTicks>15){
      stateTicks=0;
      if(ImageLoader.chance(30)&&stats[2]!=0){//now and then turn around
        if(data[15]==0)
          data[15]=1;
        else
          data[15]=0;
      }
    }
    super.moveWithCollision(this.data[15],this.stats[2],this.stats[2]);
      }
  @Override
  public final void refreshState(){
    super.setAnimIndex(stateFrames[this.data[3]][0]);
  }
  @Override
  public final boolean update(){
    //the flip flag follows the current direction
    switch(this.data[15]){
      case 0:{
        this.data[16]=0;
        break;
    	}
      case 1:{
        this.data[16]=1;
        break;
      }
      case 4:{
        this.data[16]=0;
        break;
    	}
      case 5:{
        this.data[16]=1;
        break;
      }
      case 6:{
        this.data[16]=0;
        break;
    	}
      case 7:{
        this.data[16]=1;
        break;
      }
    }
    // a frame with nonzero data sets the move step, which stays until another such frame.
    if(super.isAnimComplete()&&super.getFrameData()!=0){
      this.stats[2]=(short)(super.getFrameData());}
    if(!super.tryRemove()){
        // only states 0 to 14 move; any other state leaves the unit still.
        switch(this.data[3]){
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
