/*
 * Base class for launched tasks. Each lifecycle hook reports to the TaskScheduler singleton, which
 * writes the matching state code into the task's TaskData and notifies listeners. TaskStateMachine
 * treats a step as done only when that code has changed, so overrides must call super.
 * getAttribute resolves a name from the task's own table, then the descriptor's properties, then
 * the params of its registered TaskData.
 */
package com.lannetra.launcher;

import com.lannetra.log.OrderedHashtable;

import java.util.Hashtable;

public abstract class Task
{
   /**
    * Set by TaskScheduler.startTask before the launch walk; getTaskData reads its id, so it needs
    * a descriptor.
    */
   TaskDescriptor descriptor;
   private Hashtable attributes;
   private TaskScheduler scheduler;
   protected String taskId;
   private boolean finished;

   public Task()
   {
      this.attributes = new OrderedHashtable();
      this.scheduler = TaskScheduler.getInstance();
      // startTask replaces this empty id with the descriptor id.
      this.taskId = "";
      this.finished = false;
   }

   public final Object getAttribute(String name)
   {
      Object value = this.attributes.get(name);

      if ((value == null) && (this.descriptor != null))
      {
         value = this.descriptor.getProperties().getObject(name);
      }

      if (value == null)
      {
         TaskData data = TaskDataRegistry.getInstance().getData(this.taskId);

         if (data.params == null || !data.params.containsKey(name))
         {
            value = null;
         } else
         {
            value = data.params.get(name);
         }
      }

      return value;
   }

   protected void onStart()
   {
      this.scheduler.markStarted(this);
   }

   protected void onCreate(PropertyMap actions)
   {
      this.scheduler.markCreated(this);
   }

   protected void onLoad(PropertyMap actions)
   {
   }

   protected void onPause()
   {
      this.scheduler.markPaused(this);
   }

   protected void onDestroy()
   {
      this.scheduler.markDestroyed(this);
   }

   protected void onResume()
   {
      this.scheduler.markResumed(this);
   }

   protected void onSuspend()
   {
      this.scheduler.markSuspended(this);
   }

   protected void onFinish()
   {
      // The flag is set before markFinished, so listeners already see isFinished as true.
      this.finished = true;
      this.scheduler.markFinished(this);
   }

   protected void onError()
   {
      this.scheduler.markFailed(this);
   }

   /**
    * Below state 3 the task is only flagged finished. finishTask acts only at state 3 or above.
    */
   public final void finish()
   {
      // The flag makes a later synchronizeTaskState walk move the task to state 9 after its next
      // successful step.
      if (getTaskData().state < 3)
      {
         this.finished = true;
      }

      this.scheduler.finishTask(this);
   }

   public final TaskData getTaskData()
   {
      return TaskDataRegistry.getInstance().getData(this.descriptor.getId());
   }

   public final boolean isFinished()
   {
      return this.finished;
   }
}
