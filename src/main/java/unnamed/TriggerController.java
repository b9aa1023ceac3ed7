/*
 * Checks two sets of conditions each update and calls activate when either set holds. The first
 * set ANDs up to four tests from stats[24..31]: elapsed time, and the counts of living enemies,
 * allies and props. The player having flag 8192 blocks it. The second set ORs the player's flag
 * 8192 with the same four kinds of test from stats[33..40]. The static mode records which set
 * fired (1 or -1), and the method returns whether one did.
 */
package unnamed;

/**
*       special SceneActor that controls trigger events based on various game conditions
*/

public final class TriggerController extends SceneActor{

  @Override
  public final boolean isBlocking(){
    return false;
  }
  public static byte mode;//1 once the first condition set is met, -1 once the second one is
  @Override
  public final void initialize(){
    stats=new short[42];
    stats[19]=attrs[15];
    stats[20]=attrs[16];
    stats[21]=attrs[17];
    stats[22]=attrs[18];
    stats[23]=0;
    stats[24]=attrs[19];
    // The int product is cast to short. For example, attrs[20]=2 and frameDelay=50 give 2400, and
    // any result above 32767 wraps.
    stats[25]=(short)(attrs[20]*60000/Game.frameDelay);
    stats[26]=attrs[21];
    stats[27]=attrs[22];
    stats[28]=attrs[23];
    stats[29]=attrs[24];
    stats[30]=attrs[25];
    stats[31]=attrs[26];
    stats[32]=0;
    stats[33]=attrs[27];
    stats[34]=(short)(attrs[28]*60000/Game.frameDelay);
    stats[35]=attrs[29];
    stats[36]=attrs[30];
    stats[37]=attrs[31];
    stats[38]=attrs[32];
    stats[39]=attrs[33];
    stats[40]=attrs[34];
    super.clearFlags(16);
  }
  @Override
  public final void refreshState(){}
  @Override
  public final byte[][] getFrameTable(){
    return null;
  }
  @Override
  public final boolean updateState(){
    boolean canTrigger=true;
    // mode is cleared on each update, so it reflects only the latest evaluation.
    mode=0;
    canTrigger&=!Game.player.hasFlags(8192);
    // A selector of -1 disables its test. When all four are -1, the first set can never fire.
    if(stats[24]==-1&&stats[26]==-1&&stats[28]==-1&&stats[30]==-1)
      canTrigger=false;
    if(canTrigger&&stats[24]!=-1)
      canTrigger&=Game.meetsCondition(Game.elapsedTime,stats[24],stats[25]);
    //each further condition counts the living actors of one list
    if(canTrigger&&stats[26]!=-1){
      int alive=0;
      for(int i=0;i<Game.enemyCount;i++){
        SceneActor ptr=Game.actors[Game.enemyIds[i]];
        if(ptr!=null&&!ptr.hasFlags(8192))
          alive++;
      }
      canTrigger&=Game.meetsCondition(alive,stats[26],stats[27]);
    }
    if(canTrigger&&stats[28]!=-1){
      int alive=0;
      for(int i=0;i<Game.allyCount;i++){
        SceneActor ptr=Game.actors[Game.allyIds[i]];
        if(ptr!=null&&!ptr.hasFlags(8192))
          alive++;
      }
      canTrigger&=Game.meetsCondition(alive,stats[28],stats[29]);
    }
    if(canTrigger&&stats[30]!=-1){
      int alive=0;
      for(int i=0;i<Game.propCount;i++){
        try{
        SceneActor ptr=Game.actors[Game.propIds[i]];
        if(ptr!=null&&!ptr.hasFlags(8192))
          alive++;
        }catch(Exception e){System.out.println(""+i);}
      }
      canTrigger&=Game.meetsCondition(alive,stats[30],stats[31]);
    }
    if(canTrigger){
      mode=1;
      this.activate();
    }else if(mode==1){
    }else{
      // The second set starts false and becomes true when the player has flag 8192. Each later
      // test runs only while nothing has matched yet.
      canTrigger=false;
      canTrigger|=Game.player.hasFlags(8192);
      if(!canTrigger&&stats[33]!=-1)
        canTrigger|=Game.meetsCondition(Game.elapsedTime,stats[33],stats[34]);
      if(!canTrigger&&stats[35]!=-1){
        int alive=0;
        for(int i=0;i<Game.enemyCount;i++){
          SceneActor ptr=Game.actors[Game.enemyIds[i]];
          if(ptr!=null&&!ptr.hasFlags(8192))
            alive++;
        }
        canTrigger|=Game.meetsCondition(alive,stats[35],stats[36]);
      }
      if(!canTrigger&&stats[37]!=-1){
        int alive=0;
        for(int i=0;i<Game.allyCount;i++){
          SceneActor ptr=Game.actors[Game.allyIds[i]];
          if(ptr!=null&&!ptr.hasFlags(8192))
            alive++;
        }
        canTrigger|=Game.meetsCondition(alive,stats[37],stats[38]);
      }
      if(!canTrigger&&stats[39]!=-1){
        int alive=0;
        for(int i=0;i<Game.propCount;i++){
          SceneActor ptr=Game.actors[Game.propIds[i]];
          if(ptr!=null&&!ptr.hasFlags(8192))
            alive++;
        }
        canTrigger|=Game.meetsCondition(alive,stats[39],stats[40]);
      }
      if(canTrigger){
        mode=-1;
        this.activate();
      }
      else{
        canTrigger=false;
      }
    }
    return canTrigger;
  }
}
