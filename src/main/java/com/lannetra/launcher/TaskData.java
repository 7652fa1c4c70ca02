/*
 * Per-task record kept by TaskDataRegistry. It holds the class name, the id, and the action map
 * passed to onCreate and onLoad. It also holds start info naming the task to launch after this one
 * with its parameters, the parameters read by Task.getAttribute, a mode and a state code. clone
 * copies everything except state, so a clone starts at 0; parameters go into a new table but keep
 * the same value objects, and actions is shared.
 */
package com.lannetra.launcher;

import com.lannetra.d.geom.Pair;
import com.lannetra.log.OrderedHashtable;

import java.util.Enumeration;
import java.util.Hashtable;

public final class TaskData
{
   PropertyMap actions;
   String className;
   String taskId;
   Pair startInfo;

   Hashtable params;
   /**
    * With 0, startTask displaces the current task and makes this one current; other values leave
    * the current task alone.
    */
   byte mode;
   /**
    * Codes written by the scheduler: 1 created, 2 started, 3 resumed, 5 paused, 6 suspended, 8
    * destroyed, 9 finished, 10 failed.
    */
   byte state;

   public final Pair getStartInfo()
   {
      return this.startInfo;
   }

   public final void setMode(byte mode)
   {
      this.mode = mode;
   }

   public final void putParam(Object key, Object val)
   {
      if (this.params == null)
      {
         this.params = new OrderedHashtable();
      }

      this.params.put(key, val);
   }

   public final void setClassName(String className)
   {
      this.className = className;
   }

   public final void setStartInfo(String taskId, Hashtable param)
   {
      this.startInfo = new Pair(taskId, param);
   }

   public final byte getState()
   {
      return this.state;
   }

   public final void setTaskId(String taskId)
   {
      this.taskId = taskId;
   }

   @Override
   public final TaskData clone()
   {
      TaskData copy = new TaskData();
      copy.className = this.className;
      copy.taskId = this.taskId;
      copy.actions = this.actions;
      copy.mode = this.mode;

      if (this.startInfo != null)
      {
         copy.startInfo = new Pair(this.startInfo.first, this.startInfo.second);
      }

      if (this.params != null)
      {
         Enumeration enumeration = this.params.keys();

         while (enumeration.hasMoreElements())
         {
            Object key = enumeration.nextElement();
            copy.putParam(key, this.params.get(key));
         }
      }

      return copy;
   }

   public final byte getMode()
   {
      return this.mode;
   }

   public TaskData()
   {
      this.state = 0;
      this.mode = 0;
   }
}
