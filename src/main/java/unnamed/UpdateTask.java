/*
 * Runnable that sets its target's state to 1 once ready, otherwise calls update.
 */
package unnamed;

final class UpdateTask implements Runnable {
  private final UpdateTarget target;

  UpdateTask(UpdateTarget target){
    this.target = target;
  }
  
  public final void run(){
    if(target.isReady())
      target.state = 1;
    else
      target.update();
  }
}
