/*
 * Singleton holding TaskData in two tables: dataByName, keyed by descriptor id and filled by
 * getOrCreateData, and dataByTaskId, filled by putData. getData looks in dataByTaskId first and
 * falls back to dataByName, so a record stored by putData hides the configuration record with the
 * same id. Every table access is guarded by the instance monitor.
 */
package com.lannetra.launcher;

import java.util.Hashtable;

public final class TaskDataRegistry
{
   private static TaskDataRegistry instance;
   private Hashtable dataByName = new Hashtable();

   private Hashtable dataByTaskId = new Hashtable();
   private Hashtable shareData = new Hashtable();

   private TaskDataRegistry()
   {
   }

   public static TaskDataRegistry getInstance()
   {
      if (instance == null)
      {
         instance = new TaskDataRegistry();
      }

      return instance;
   }

   private TaskData findData(String taskId)
   {
      TaskData data;

      if (taskId == null)
      {
         data = null;
      } else
      {
         synchronized (this)
         {
            if (this.dataByName.containsKey(taskId))
            {
               data = (TaskData) this.dataByName.get(taskId);
            } else
            {
               data = null;
            }
         }
      }

      return data;
   }

   /**
    * Returns the existing record for the descriptor id, or creates one seeded with the
    * descriptor's class name and properties; the new record goes only into dataByName. A null
    * descriptor gives null.
    */
   public final TaskData getOrCreateData(TaskDescriptor descriptor)
   {
      TaskData data;

      if (descriptor == null)
      {
         data = null;
      } else
      {
         synchronized (this)
         {
            String taskId = descriptor.getId();

            if (this.dataByName.containsKey(taskId))
            {
               data = (TaskData) this.dataByName.get(taskId);
            } else
            {
               data = new TaskData();
               data.taskId = taskId;
               data.className = descriptor.className;
               data.actions = descriptor.getProperties();
               this.dataByName.put(taskId, data);
            }
         }
      }

      return data;
   }

   public final TaskData getData(String taskId)
   {
      TaskData data;

      if (taskId == null)
      {
         data = null;
      } else
      {
         synchronized (this)
         {
            if (this.dataByTaskId.containsKey(taskId))
            {
               data = (TaskData) this.dataByTaskId.get(taskId);
            } else
            {
               data = this.findData(taskId);
            }
         }
      }

      return data;
   }

   public final void putData(TaskData data)
   {
      synchronized (this)
      {
         this.dataByTaskId.put(data.taskId, data);
      }
   }

   /**
    * Consults only dataByTaskId, so an id known only from getOrCreateData gives null.
    */
   public final String getClassName(String instanceId)
   {
      String className;

      if (instanceId == null)
      {
         className = null;
      } else
      {
         synchronized (this)
         {
            TaskData data = (TaskData) this.dataByTaskId.get(instanceId);

            if (data != null)
            {
               className = data.className;
            } else
            {
               className = null;
            }
         }
      }

      return className;
   }

   /**
    * Replaces a record with its clone, which starts again at state 0 with the same class,
    * parameters and start info. Example: a finished task at state 9 stored by putData is replaced
    * in dataByTaskId, and getData then returns a copy at state 0. The nested putData lock is taken
    * again by the same thread, which Java monitors allow.
    */
   public final void cloneData(String taskId)
   {
      if (taskId != null)
      {
         synchronized (this)
         {
            TaskData oldData = (TaskData) this.dataByTaskId.get(taskId);

            if (oldData != null)
            {
               this.putData(oldData.clone());
            } else
            {
               oldData = this.findData(taskId);
               this.dataByName.put(taskId, oldData.clone());
            }
         }
      }
   }
}
