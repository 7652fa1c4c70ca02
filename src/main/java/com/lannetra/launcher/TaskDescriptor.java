/*
 * Describes one task start by id. The class name comes either from the registry or from a given
 * Class. Properties start empty and are filled in place through getProperties. Task data is looked
 * up in the registry by id on every request. Equality and hashing use the id alone, so collections
 * treat two descriptors for the same id as one.
 */
package com.lannetra.launcher;

/**
 * A queued start request: task id, task class, exec type (0 exclusive, 1 overlay, 2 compatible,
 * 3 subexclusive), start properties and the subexclusive parent. Descriptors with the same id are
 * equal, so the same task is not queued twice.
 */
public final class TaskDescriptor
{
   private final String id;
   String className;
   public byte type;
   private final PropertyMap properties = new PropertyMap();
   private TaskDescriptor parent;

   public TaskDescriptor(String id)
   {
      this.id = id;
      // The class name is resolved from the registry at construction; type stays 0.
      this.className = TaskDataRegistry.getInstance().getClassName(id);
   }

   public TaskDescriptor(String id, Class taskClass)
   {
      // Type 0, exclusive.
      this(id, taskClass, (byte) 0);
   }

   public TaskDescriptor(String id, Class taskClass, byte type)
   {
      this.id = id;
      this.className = taskClass.getName();
      this.type = type;
   }

   public final String getId()
   {
      return this.id;
   }

   public final PropertyMap getProperties()
   {
      return this.properties;
   }

   public final TaskDescriptor getParent()
   {
      return this.parent;
   }

   public final void setParent(TaskDescriptor parent)
   {
      this.parent = parent;
   }

   public final TaskData getTaskData()
   {
      // Looked up anew on each call, not cached.
      return TaskDataRegistry.getInstance().getData(this.id);
   }

   @Override
   public final boolean equals(Object o)
   {
      // Only the id counts; class, type, properties and parent are ignored. A null id is equal to
      // nothing, not even to itself.
      return o instanceof TaskDescriptor && this.id != null && this.id.equals(((TaskDescriptor) o).id);
   }

   @Override
   public final int hashCode()
   {
      // 0 for a null id keeps hashCode consistent with equals.
      return this.id == null ? 0 : this.id.hashCode();
   }
}
