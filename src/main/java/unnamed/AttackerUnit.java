package unnamed;

/**
*       child class of the SceneActor parent class -- here is where all the anim info is associated with the different
*       instructions passed to it by the actor record
*/
public final class AttackerUnit extends SceneActor{
  /**
   * any hit that lands always moves this unit to state 6, even with health left over; onAnimEnd
   * then picks state 8 or 0 from the remaining health.
   */
  @Override
  public final boolean canCollideWith(SceneActor attacker ,int damage){//takes the damage dealt by a hit and applies it
    boolean hit=true;
    if(this.attrs[3]==6||this.attrs[3]==8)//attrs[3] being the state, 6 and 8 are the death states
      hit=false;
    else{
      this.addHealth(-(attacker.stats[8]+damage));//stats[8] is the attacker's damage value
      this.setState((short)6);//6 is the state for the death sequence
      hit=true;
    }
    return hit;//returns whether the hit was taken
  }
  @Override
  public final void onIdle(){}//not used by this unit
  @Override
  public final byte[][] getFrameTable(){
    return null;
  }
  @Override
  public final void initialize(){
    // stats[4] and stats[5] both start at data[23]; stats[19] is the id of the actor copied as a
    // drop, and stats[20] is the value passed to chance for that drop.
    this.stats=new short[21];
    this.stats[5]=this.stats[4]=this.attrs[23];
    this.stats[19]=this.attrs[21];
    this.stats[20]=this.attrs[22];
    this.setState((short)0);
  }
  @Override
  public final void refreshState(){
    super.setAnimIndex(stateFrames[this.attrs[3]][0]);//the frame table for the different states
  }
  /**
   * only states 0, 6 and 8 have a frame; any other state makes refreshState read an empty row and
   * throw.
   */
  public static final short[][] stateFrames={
     {0},{},{},
     {},{},{},
     {1},{},{2}
  };//the frame table itself
  @Override
  public final void onAttacked(){
    if(this.isAnimIdle()){//once the current animation has finished
      if(this.stats[4]<=0){//out of health: switch to state 8
        setState((short)8);
      }
      else{
        setState((short)0);//otherwise back to state 0
      }
    }
  }
  @Override
  public final boolean updateState(){
    if(!super.tryRemove()){
      super.updateState();
      short body[]=super.getBodyBox(),playerBox[]=Game.player==null?null:Game.player.getHitBox();//this unit's body box and the player's hit box
      if(Game.player!=null&&!Game.player.hasFlags(8192)&&this.isCloseY(Game.player)&&ResourceLoader.rectsOverlap(playerBox,body)){//if the player is still around and overlaps this unit
        //push the player out to the nearest side edge of this unit's body box, unless one of the states is excluded
        if(this.attrs[3]!=6&&Game.player.attrs[3]!=5&&Game.player.attrs[3]!=6&&Game.player.attrs[3]!=7&&Game.player.attrs[3]!=9&&Game.player.attrs[3]!=8&&Game.player.attrs[3]!=10&&Game.player.attrs[3]!=11&&Game.player.attrs[3]!=12&&Game.player.attrs[3]!=13)
        {
           // with this unit at x 100, anything at x 96 or more is moved to the right edge and
           // anything at 95 or less to the left edge.
           if(Game.player.attrs[8]>attrs[8]-5)
            Game.player.attrs[8]=(short)(body[2]);//the 2 slot in the box table is the right edge

          else if(Game.player.attrs[8]<attrs[8]+5)
            Game.player.attrs[8]=(short)(body[0]);//the 0 slot in the box table is the left edge

        }
      }
      //same push for the other units overlapping this one
      for(byte cs=0;cs<Game.visibleCount;cs++){
        SceneActor l=Game.actors[Game.visibleIds[cs]];
        // only EnemyUnit2 actors are pushed here.
        if(l instanceof EnemyUnit2){
          short box[]=l.getHitBox();//table for their hitbox
          if(l!=null&&this.isCloseY(l)&&ResourceLoader.rectsOverlap(box,body)&&!l.hasFlags(8192)){
            if(l.attrs[8]>attrs[8]-5)
              l.attrs[8]=(short)(body[2]);
            else if(l.attrs[8]<attrs[8]+5)
              l.attrs[8]=(short)(body[0]);
          }
        }
      }
    }
    return false;
  }
  @Override
  public final void onStunned(){
    if(super.isAnimComplete()&&super.checkTrigger()){//if the anim for this is finished and the current frame can hit
      short box[]=super.getHitBox();
      if(Game.player!=null&&!Game.player.hasFlags(8192)&&Game.player.isBlocking()&&this.isCloseY(Game.player)&&ResourceLoader.rectsOverlap(box,Game.player.getBodyBox())){//if the hit box actually collided with the player
        Game.player.animFlag=super.isGreater(Game.player.attrs[8],this.attrs[8]);
        // the player takes 100 on top of this unit's stats[8], and its new state is this frame's
        // length plus 23.
        Game.player.setState((short)(super.getFrameLength()+23));
        Game.player.canCollideWith((SceneActor)this,100);
      }
      for(int Cs=0;Cs<Game.visibleCount;Cs++){//same check for the other units that can be hit
        SceneActor l=Game.getActor(Game.visibleIds[Cs]);
        if(l != null&&!l.hasFlags(8192)&&l.isBlocking()&&this.isCloseY(l)&&ResourceLoader.rectsOverlap(box,l.getBodyBox())){
          if(l instanceof EnemyUnit2){
            l.animFlag=super.isGreater(l.attrs[8],this.attrs[8]);
            l.setState((short)(super.getFrameLength()+13));
            l.canCollideWith((SceneActor)this,200);
          }
          // another AttackerUnit only takes damage here; its own canCollideWith picks its state.
          if(l instanceof AttackerUnit){
            l.animFlag=super.isGreater(l.attrs[8],this.attrs[8]);
            l.canCollideWith((SceneActor)this,200);
          }
       }
      }
    }
    //when out of health, may place the linked pickup at this unit's position
    if(super.isAnimComplete()&&super.getFrameData()==1&&this.stats[4]<=0&&ResourceLoader.chance(stats[20])){
      SceneActor drop=Game.getActor(this.stats[19]);
      if(drop instanceof ItemPickup){
        ((ItemPickup)Game.createPickup(drop)).setPosition(this.attrs[8],this.attrs[9]);
      }
    }
    // flag 8192 is what canBeHit and the hit checks in this file test to skip an actor.
    if(super.isAnimIdle()){
      super.clearFlags(16);
      super.clearFlags(8);
      super.setFlags(8192);//marks this unit for removal
    }
  }
  @Override
  public final boolean isBlocking(){
    return !((this.attrs[0]==29)||(this.attrs[3]==6)||(this.attrs[3]==8)||super.hasFlags(8192));
  }
}
