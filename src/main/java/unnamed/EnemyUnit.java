/*
 * Runs an enemy through a small state machine kept in attrs[3]. initialize copies spawn attributes
 * into stats: health in stats[4] and stats[5], hit damage in stats[8], a reaction chance in
 * stats[18] and a countdown timer in stats[21]. Each updateState lowers the timer and dispatches
 * on the state. State 2 waits for the timer to run out and then switches to state 3. State 3 tests
 * its hit box against the player and visible EnemyUnit2 and AttackerUnit actors. State 100 walks
 * to targetX/targetY. canCollideWith lowers health and picks a hurt or death state, and setState
 * reloads the animation from stateFrames.
 */
package unnamed;

import compat.lcdui.Canvas;

/**
* draws the sprites for the zombies and handles their attacks
*/
public final class EnemyUnit extends SceneActor{
  /**
   * Indexed by state, and only element 0 is read. States 1 and 6 share animation 1. State 100 has
   * no row, which is why refreshState skips it.
   */
  public static final short[][] stateFrames={{0},{1},{2},{3},{4},{5},{1},{6},{7}};
  @Override
  public final void paint(Canvas g,int u,int n){
    SpriteSheet sheet=super.getSpriteSheet();
    if(sheet!=null){
      sheet.drawCommands(g,attrs[7],animCounter[0],u,n,attrs[16]==0);//u and n are the screen position to draw at
      if(!hasFlags(8192)){
        super.drawFloatingTexts(g,u,n);
        if(this.attrs[3]!=8&&!this.hasClassFlag(8))
          this.hasClassFlag(16);
        super.drawPendingItem(g,u,n-50);
        super.playAttackSound(g,u,n-55);
      }
      if(this.attrs[3]==4||this.attrs[3]==5||this.attrs[3]==8||this.attrs[3]==7){//health bar while hurt or dying
        Game.drawHealthBar(g,attrs[0],stats[4],stats[5],this.attrs[3]==7);
      }
    }
  }
  @Override
  public final void setState(short s){
    // previousState must be read before attrs[3] is overwritten. refreshState must run before
    // stats[2] is read, so that stats[2] gets the new animation's length.
    this.previousState=this.attrs[3];//record current state
    this.attrs[3]=s;//change current state
    this.stateTick=0;//reset state tick counter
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
  public final boolean isBlocking(){
      // Blocking needs flags 16 and 8 set and 8192 clear, health not exactly -1, and a state other
      // than 1, 6 or 7. In states 4 and 5 it also needs getFrameCount()-getFrameRange() below 3: a
      // count of 10 with a range of 8 gives 2, so the actor blocks.
      return((stats==null||stats[4]!=-1)&&super.hasFlags(16)&&
      super.hasFlags(8)&&!super.hasFlags(8192)
      &&(this.attrs[3]!=1)&&(this.attrs[3]!=6)&&(this.attrs[3]!=7)
      &&(!(this.attrs[3]==4)||(super.getFrameCount()-super.getFrameRange()<3))
      &&(!(this.attrs[3]==5)||
      (super.getFrameCount()-super.getFrameRange()<3)));
  }
  @Override
  public final boolean canCollideWith(SceneActor attacker ,int damage){
    boolean hit=true;
    if(super.hasFlags(8192))
      hit=false;
    else{

      // Negative health skips damage, yet hit stays true.
      if(this.stats[4]<0){}
      else{
        // For example, health 50, attacker stats[8] of 10 and damage 30 leave 10, so a hurt state
        // follows. Health that is exactly 0 still takes damage and ends in state 6.
        this.stats[4]-=(attacker.stats[8]+damage);
        if(this.stats[4]<=0)
          this.setState((short)6);
        else{
          if(this.attrs[3]==0)
            this.setState((short)1);
          else{
            // The actor turns to face the attacker first. Then a stats[18] chance roll picks state
            // 8, and if it fails, an attacker frame length below 2 picks state 4 and any other
            // picks state 5.
            super.animFlag=super.isGreater(this.attrs[8],attacker.attrs[8]);
            super.applyAnimFlag();
            if(ResourceLoader.chance(stats[18]))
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
  public final byte[][] getFrameTable(){
    return null;
  }
  @Override
  public final void initialize(){
    // stats must be allocated before setState, which writes stats[2].
    this.stats=new short[23];
    super.animFlag=this.attrs[15];
    super.flipFlag=this.attrs[16];
    this.stats[8]=this.attrs[22];
    this.stats[4]=this.attrs[21];
    this.stats[5]=this.stats[4];
    this.stats[18]=this.attrs[23];
    this.stats[19]=this.attrs[24];
    // When stats[19] is 0 the actor starts in waiting state 2. stats[21] is loaded only after this
    // call, and the timer is not read before the next update.
    if(this.stats[19]==0)
      this.setState((short)2);
    else{
      this.setState((short)0);
    }
    this.stats[20]=this.attrs[25];
    this.stats[21]=this.attrs[26];
  }
  @Override
  public final void refreshState(){
    if(this.attrs[3]!=100)
      super.setAnimIndex(stateFrames[this.attrs[3]][0]);
  }
  @Override
  public final boolean updateState(){
    if(!super.tryRemove()){
      // The timer falls on every update in every state. State 2 ends once it reaches 0.
      stats[21]--;
      stateTick++;
      if(super.isAnimComplete())
        super.dealDamage();
      switch(this.attrs[3]){
        case 2:{
          this.onState1();
          break;
        }
        case 3:{//attacking
            if(super.isAnimComplete()&&super.checkTrigger()){
              if(Game.spriteSheets[this.attrs[6]].getFlagNibble3(this.attrs[7],this.animCounter[0])>1){
                Game.screenShake=6;
              }
              // fired is reset only here, so it keeps its value until the next trigger frame.
              this.fired=false;
              short box[]=super.getHitBox();
              if(Game.player!=null&&(!Game.player.hasFlags(8192))&&Game.player.isBlocking()&&this.isCloseY(Game.player)&&ResourceLoader.rectsOverlap(box,Game.player.getBodyBox())){
                Game.player.animFlag=super.isGreater(Game.player.attrs[8],this.attrs[8]);
                Game.player.setState((short)(super.getFrameLength()+23));
                Game.player.canCollideWith((SceneActor)this,this.stats[8]);
                this.fired=true;
              }
              for(int Cs=0;Cs<Game.visibleCount;Cs++){//same check for the other units that can be hit
                SceneActor l=Game.getActor(Game.visibleIds[Cs]);
                if(l!=null&&!l.hasFlags(8192)&&l.isBlocking()&&this.isCloseY(l)&&ResourceLoader.rectsOverlap(box,l.getBodyBox())){
                  if(l instanceof EnemyUnit2){
                    l.animFlag=super.isGreater(l.attrs[8],this.attrs[8]);
                    l.setState((short)(super.getFrameLength()+13));
                    l.canCollideWith((SceneActor)this,this.stats[8]);
                    this.fired=true;
                  }
                  if(l instanceof AttackerUnit){
                    l.animFlag=super.isGreater(l.attrs[8],this.attrs[8]);
                    l.canCollideWith((SceneActor)this,this.stats[8]);
                    this.fired=true;
                  }
                }
              }
              boolean firedThisFrame=this.fired;
            }
            // When the attack animation finishes, the timer reloads from attrs[26] and state 3
            // restarts.
            if(super.isAnimIdle()){
              this.stats[21]=this.attrs[26];
              this.setState((short)3);//back to attack
            }
            // Moves in direction attrs[15] using stats[2], which setState set from the animation
            // length.
            super.moveWithCollision(this.attrs[15],stats[2],stats[2]);
	          break;
        }
        case 100:{//walk to the target
          this.onState100();
          break;
        }default:
          break;
      }
        // When a hit lands, the frame timer does not advance.
        if(super.isAnimComplete()&&!this.fired)
          super.animCounter[1]+=super.getFrameDelay();//advance the frame timer unless an attack landed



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
    // The default is direction 1. A target to the left gives 0. When x equals the target, y
    // decides: x=40, targetX=40, y=10, targetY=30 gives 3. When both x and y match, the direction
    // stays 1.
    byte i=1;
    if(this.attrs[8]>=super.targetX){
      if(this.attrs[8]>super.targetX)
        i=0;
      else if(this.attrs[9]<super.targetY)
        i=3;
      else if(this.attrs[9]>super.targetY)
        i=2;
    }
    if(i!=this.attrs[15]){

      this.setDirection(i);

      super.flipFlag=super.isMovingType(i);

      super.applyFlip();

    }
    // age counts the moves that moveWithCollision reports as failed.
    if(!super.moveWithCollision(this.attrs[15],0,0))
      super.age++;
    switch(this.attrs[15]){
      case 0:{//left
        // When the next step would pass the target, the position snaps onto it. The other three
        // cases do the same on their own axis.
        if(super.nextX<super.targetX)
          this.attrs[8]=super.targetX;
        break;

      }
      case 1:{//right

        if(super.nextX>super.targetX)
          this.attrs[8]=super.targetX;
        break;
      }
      case 2:{//up

        if(super.nextY<super.targetY)
          this.attrs[9]=super.targetY;
        break;
      }
      case 3:{//down

        if(super.nextY>super.targetY)
          this.attrs[9]=super.targetY;
        break;
      }
    }
    //give up after repeated blocked moves, or stop once the target is reached
    if(super.age>=4||this.attrs[8]==super.targetX&&this.attrs[9]==super.targetY){



      // The actor goes back to state 0 and to the direction stored in spawnDelay. When flag 2048
      // is set, it is cleared and spawnCounter drops by one.
      this.setState((short)0);
      super.setDirection(super.spawnDelay);
      super.flipFlag=super.isMovingType(super.spawnDelay);
      super.applyFlip();
      if(super.hasFlags(2048)){
        super.clearFlags(2048);
        super.spawnCounter--;
      }
    }
  }
}
