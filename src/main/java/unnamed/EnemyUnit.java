package unnamed;

import platform.graphics.Canvas;

/**
* draws the sprites for the zombies and handles their attacks
*/
public final class EnemyUnit extends SceneActor{
  /**
   * rows cover states 0 to 8; state 100 has no row, so refreshState skips it.
   */
  public static final short[][] stateFrames={{0},{1},{2},{3},{4},{5},{1},{6},{7}};
  @Override
  public final void paint(Canvas g,int u,int n){
    SpriteSheet sheet=super.getAnimation2();
    if(sheet!=null){
      sheet.drawCommands(g,data[7],animState[0],u,n,data[16]==0);//u and n are the screen position to draw at
      if(!hasFlag(8192)){
        super.drawFloatingTexts(g,u,n);
        if(this.data[3]!=8&&!this.testFlag(8))
          this.testFlag(16);
        super.drawPendingItem(g,u,n-50);
        super.playAttackSound(g,u,n-55);
      }
      if(this.data[3]==4||this.data[3]==5||this.data[3]==8||this.data[3]==7){//health bar while hurt or dying
        Game.drawHealthBar(g,data[0],stats[4],stats[5],this.data[3]==7);
      }
    }
  }
  /**
   * previousState must be taken before data[3] is overwritten, and stats[2] is read after
   * refreshState so it holds the new animation's length, which state 3 uses as its move step.
   */
  @Override
  public final void setState(short s){
    this.previousState=this.data[3];//record current state
    this.data[3]=s;//change current state
    this.stateTicks=0;//reset state tick counter
    super.applyFlip();
    super.applyAnimFlag();
    this.refreshState();
    this.stats[2]=(short)(super.getAnimLength());
  }
  @Override
  public final void setAttributes(short attributes[]){
    super.setAttributes(attributes);
  }
  boolean fired=false;
  @Override
  public final boolean canBeHit(){
      // null stats count as hittable, and stats[4] of -1 never does; states 4 and 5 are hittable
      // only while getFrameCount() minus getFrameRange() is under 3.
      return((stats==null||stats[4]!=-1)&&super.hasFlag(16)&&
      super.hasFlag(8)&&!super.hasFlag(8192)
      &&(this.data[3]!=1)&&(this.data[3]!=6)&&(this.data[3]!=7)
      &&(!(this.data[3]==4)||(super.getFrameCount()-super.getFrameRange()<3))
      &&(!(this.data[3]==5)||
      (super.getFrameCount()-super.getFrameRange()<3)));
  }
  @Override
  public final boolean canCollideWith(SceneActor attacker ,int damage){
    boolean hit=true;
    if(super.hasFlag(8192))
      hit=false;
    else{

      // negative health takes no damage, yet the hit still reports true.
      if(this.stats[4]<0){}
      else{
        // with 50 health, attacker stats[8] at 10 and damage 100, health drops to -60 and the unit
        // goes to state 6.
        this.stats[4]-=(attacker.stats[8]+damage);
        if(this.stats[4]<=0)
          this.setState((short)6);
        else{
          if(this.data[3]==0)
            this.setState((short)1);
          else{
            super.animFlag=super.facingToward(this.data[8],attacker.data[8]);
            super.applyAnimFlag();
            // stats[18] is the percent chance of state 8; otherwise attackers with a frame length
            // under 2 give state 4, others state 5.
            if(ImageLoader.percentChance(stats[18]))
              this.setState((short)8);
            else if(attacker.getFrameLength()<2)
              this.setState((short)4);
            else
              this.setState((short)5);
          }
        }
      }
    }
    return hit;
  }

  @Override
  public final byte[][] getAnimFrames(){
    return null;
  }
  @Override
  public final void initStats(){
    this.stats=new short[23];
    super.animFlag=this.data[15];
    super.flipFlag=this.data[16];
    this.stats[8]=this.data[22];
    this.stats[4]=this.data[21];
    this.stats[5]=this.stats[4];
    this.stats[18]=this.data[23];
    this.stats[19]=this.data[24];
    // stats are filled before setState, which writes stats[2]; data[24] of 0 starts the unit in
    // state 2, where it waits out the stats[21] countdown.
    if(this.stats[19]==0)
      this.setState((short)2);
    else{
      this.setState((short)0);
    }
    this.stats[20]=this.data[25];
    this.stats[21]=this.data[26];
  }
  @Override
  public final void refreshState(){
    if(this.data[3]!=100)
      super.setAnimIndex(stateFrames[this.data[3]][0]);
  }
  @Override
  public final boolean update(){
    if(!super.tryRemove()){
      // stats[21] counts down every tick in every state; state 2 waits for it to reach 0, and
      // state 3 reloads it from data[26] when its animation goes idle.
      stats[21]--;
      stateTicks++;
      if(super.isAnimComplete())
        super.dealDamage();
      switch(this.data[3]){
        case 2:{
          this.onState1();
          break;
        }
        case 3:{//attacking
            if(super.isAnimComplete()&&super.isAttackFrame()){
              if(Game.sheets[this.data[6]].getFlagNibble3(this.data[7],this.animState[0])>1){
                Game.screenEffect=6;
              }
              this.fired=false;
              short box[]=super.getHitBox();
              if(Game.player!=null&&(!Game.player.hasFlag(8192))&&Game.player.canBeHit()&&this.isInAttackLane(Game.player)&&ImageLoader.intersects(box,Game.player.getBodyBox())){
                Game.player.animFlag=super.facingToward(Game.player.data[8],this.data[8]);
                Game.player.setState((short)(super.getFrameLength()+23));
                // targets whose canCollideWith adds the attacker's stats[8] take it twice here:
                // with stats[8] at 10, an AttackerUnit loses 20.
                Game.player.canCollideWith((SceneActor)this,this.stats[8]);
                this.fired=true;
              }
              for(int Cs=0;Cs<Game.targetCount;Cs++){//same check for the other units that can be hit
                SceneActor l=Game.actorById(Game.targetIds[Cs]);
                if(l!=null&&!l.hasFlag(8192)&&l.canBeHit()&&this.isInAttackLane(l)&&ImageLoader.intersects(box,l.getBodyBox())){
                  if(l instanceof EnemyUnit2){
                    l.animFlag=super.facingToward(l.data[8],this.data[8]);
                    l.setState((short)(super.getFrameLength()+13));
                    l.canCollideWith((SceneActor)this,this.stats[8]);
                    this.fired=true;
                  }
                  if(l instanceof AttackerUnit){
                    l.animFlag=super.facingToward(l.data[8],this.data[8]);
                    l.canCollideWith((SceneActor)this,this.stats[8]);
                    this.fired=true;
                  }
                }
              }
              boolean firedThisFrame=this.fired;
            }
            if(super.isAnimIdle()){
              this.stats[21]=this.data[26];
              this.setState((short)3);//back to attack
            }
            super.moveWithCollision(this.data[15],stats[2],stats[2]);
	          break;
        }default:
          break;
      }
        if(super.isAnimComplete()&&!this.fired)
          super.animState[1]+=super.getFrameDelay();//advance the frame timer unless an attack landed



    }
    return false;
  }
  @Override
  public final void onState1(){
    //stands until time out
    if(this.stats[21]<=0){
      this.setState((short)3);//AI attack reset

    }
  }
  @Override
  public final void onState100(){
    byte i=1;
    // direction 1 is the default; x decides first, and y only when x already equals the target.
    if(this.data[8]>=super.targetX){
      if(this.data[8]>super.targetX)
        i=0;
      else if(this.data[9]<super.targetY)
        i=3;
      else if(this.data[9]>super.targetY)
        i=2;
    }
    if(i!=this.data[15]){

      this.setDirection(i);

      super.flipFlag=super.isMovingType(i);

      super.applyFlip();

    }
    if(!super.moveWithCollision(this.data[15],0,0))
      super.blockedMoves++;
    switch(this.data[15]){
      case 0:{//left
        // when lastX has gone past targetX in the move direction, x is set to targetX exactly, so
        // the equality check below can end the move.
        if(super.lastX<super.targetX)
          this.data[8]=super.targetX;
        break;

      }
      case 1:{//right

        if(super.lastX>super.targetX)
          this.data[8]=super.targetX;
        break;
      }
      case 2:{//up

        if(super.lastY<super.targetY)
          this.data[9]=super.targetY;
        break;
      }
      case 3:{//down

        if(super.lastY>super.targetY)
          this.data[9]=super.targetY;
        break;
      }
    }
    //give up after repeated blocked moves, or stop once the target is reached
    if(super.blockedMoves>=4||this.data[8]==super.targetX&&this.data[9]==super.targetY){



      this.setState((short)0);
      super.setDirection(super.restDirection);
      super.flipFlag=super.isMovingType(super.restDirection);
      super.applyFlip();
      // flag 2048 is cleared first so pendingCount drops only once per finished move.
      if(super.hasFlag(2048)){
        super.clearFlags(2048);
        super.pendingCount--;
      }
    }
  }
}
