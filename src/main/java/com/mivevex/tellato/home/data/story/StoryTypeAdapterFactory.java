/*
 * Gson factory that turns a json array of stories into a List<Story> whose elements are the
 * concrete classes chosen by each entry's storyType. Callers first register every story class with
 * registerStoryClass; the first call to create, for any type, freezes registration and fetches
 * Gson's adapter for each registered class. For list-of-story types, create returns an Adapter
 * that reads the array as StoryDTOs and passes each one to its class's StoryDTO constructor, and
 * that writes stories back through the fetched adapters.
 */
package com.mivevex.tellato.home.data.story;

import com.mivevex.shared.util.BCLog;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class StoryTypeAdapterFactory implements TypeAdapterFactory {
  /**
   * Set on the first create and never cleared; once it is set, registerStoryClass throws.
   */
  private final AtomicBoolean mFrozen = new AtomicBoolean(false);
  private final ConcurrentHashMap<String, Class<?>> mRegisteredStoryClasses = new ConcurrentHashMap();
  private final ConcurrentHashMap<String, TypeAdapter> mDiscoveredTypeAdapters = new ConcurrentHashMap();

  /**
   * Auto-discover all TypeAdapters for classes registered with this factory and add them to a
   * Map<String, TypeAdapter>, where String is the StoryType, and TypeAdapter is the TypeAdapter for that class
   * type.  If discovery has already occurred for this TypeAdapterFactory, then this is a no-op.
   *
   * @param gson Used to query for possible TypeAdapters.
   * @param registeredStoryClasses A Map<String, Class<?>> of type-to-Class registrations.
   */
  private synchronized void discoverTypeAdapters(Gson gson, Map<String, Class<?>> registeredStoryClasses) {
    // The flag is set before the loop, so create calls that gson.getAdapter makes back into this
    // factory during discovery skip straight past it; synchronized makes a second thread wait
    // until the map is filled.
    if (!mFrozen.getAndSet(true)) {
      for (Map.Entry<String, Class<?>> storyClassRegistration : registeredStoryClasses.entrySet()) {
        TypeAdapter typeAdapter = gson.getAdapter(storyClassRegistration.getValue());
        mDiscoveredTypeAdapters.put(storyClassRegistration.getKey(), typeAdapter);
      }
    }
  }

  @Override
  public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
    discoverTypeAdapters(gson, mRegisteredStoryClasses);
    List<Story> storyList = new LinkedList<Story>() {
    };
    // The anonymous subclass keeps LinkedList<Story> as its generic superclass, so the
    // assignability check can consider the Story element type and not only the raw LinkedList
    // class; requested types that fail the check get null, which lets Gson try other factories.
    boolean linkedListStory = type.isAssignableFrom(storyList.getClass());
    if (linkedListStory) {
      // Passing this factory skips it, so the array is read as List<StoryDTO> by the adapter Gson
      // would otherwise choose.
      TypeAdapter delegate = gson.getDelegateAdapter(this,
              TypeToken.getParameterized(List.class, StoryDTO.class));
      return (TypeAdapter<T>) new Adapter(delegate, new HashMap<>(mDiscoveredTypeAdapters), new HashMap<>(mRegisteredStoryClasses));
    } else {
      return null;
    }
  }

  /**
   * Register a story class so that its stories can be deserialized by their story type.
   *
   * See also: {@link Story}.
   *
   * @param storyClass A class annotated with {@link StoryType} that has a constructor taking a {@link StoryDTO}.
   * @return this factory.
   */
  public StoryTypeAdapterFactory registerStoryClass(Class<? extends Story> storyClass) {
    if(mFrozen.get()) {
      throw new IllegalStateException("Cannot register additional story classes after the StoryTypeAdapterFactory.create has been called.");
    }
    if(!storyClass.isAnnotationPresent(StoryType.class)) {
      throw new IllegalArgumentException("Class " + storyClass.getName() + " is not annotated with @StoryType.");
    }
    StoryType annotation = storyClass.getAnnotation(StoryType.class);
    // putIfAbsent keeps the first class for a story type; registering a second class for the same
    // value throws and leaves the first registration in place.
    Class previouslyRegisteredClass = mRegisteredStoryClasses.putIfAbsent(annotation.value(), storyClass);
    if(previouslyRegisteredClass != null) {
      throw new IllegalArgumentException("Could not register " + storyClass.getName() + " for story type \"" + annotation + "\", "
              + previouslyRegisteredClass.getName() + " was already registered.");
    } else {
      return this;
    }
  }

  /**
   * Reads stories of the registered types from a list of {@link StoryDTO}s and writes them
   * with the discovered type adapters.
   */
  public static class Adapter extends TypeAdapter<List<Story>> {
    private final TypeAdapter<? extends List<StoryDTO>> mDtoDelegate;
    private final HashMap<String, TypeAdapter> mStoryTypeAdapters;
    private final HashMap<String, Class<?>> mStoryClasses;
    private final HashMap<String, Constructor<?>> mConstructors;

    public Adapter(TypeAdapter<? extends List<StoryDTO>> dtoDelegate, HashMap<String, TypeAdapter> storyTypeAdapters, HashMap<String, Class<?>> storyClasses) {
      mDtoDelegate = dtoDelegate;
      mStoryTypeAdapters = storyTypeAdapters;
      mStoryClasses = storyClasses;
      mConstructors = new HashMap();
    }

    /**
     * Looks up each story class's StoryDTO constructor on first use and caches it; callers must
     * check mStoryClasses first, since an unknown type would make get return null here.
     */
    private synchronized Constructor<?> getConstructor(String storyType) {
      if (mConstructors.containsKey(storyType)) {
        return mConstructors.get(storyType);
      } else {
        try {
          Constructor storyClassConstructor = mStoryClasses.get(storyType).getDeclaredConstructor(StoryDTO.class);
          mConstructors.put(storyType, storyClassConstructor);
          return storyClassConstructor;
        } catch (NoSuchMethodException e) {
          throw new IllegalStateException("Registered class " + mStoryClasses.get(storyType).getName() + " does not have a single argument constructor which takes a single argument of type StoryDTO.");
        }
      }
    }

    @Override
    public List<Story> read(JsonReader reader) throws IOException {
      List<Story> mixedStoryType = new LinkedList<>();
      // The whole array is decoded into DTOs before any story is built; a null list yields an
      // empty result rather than null.
      List<StoryDTO> dtosList = mDtoDelegate.read(reader);
      if(dtosList != null) {
        for (StoryDTO storyDTO : dtosList) {
          String storyType = storyDTO.storyType;
          // Entries keep their array order but are skipped when their type is unregistered or
          // construction fails, so types a, x, a with only a registered give two stories.
          if (mStoryClasses.containsKey(storyType)) {

            try {
              Constructor<?> storyClassConstructor = getConstructor(storyType);
              // getDeclaredConstructor also finds non-public constructors, but without
              // setAccessible, newInstance rejects inaccessible ones with IllegalAccessException,
              // which lands in the log branch.
              Object concreteClassStory = storyClassConstructor.newInstance(storyDTO);
              mixedStoryType.add((Story) concreteClassStory);
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
              BCLog.DATA_LOG.errorException(e, "Could not instantiate a new story using the constructor for " + mStoryClasses.get(storyType).getName());
            }
          }
        }
      }
      return mixedStoryType;
    }

    @Override
    public void write(JsonWriter writer, List<Story> story) throws IOException {
      writer.beginArray();
      for (Story storyObject: story) {
        // Stories whose type has no discovered adapter are left out of the array, and each written
        // object follows its class's own Gson adapter rather than the StoryDTO layout.
        if(mStoryTypeAdapters.containsKey(storyObject.getStoryType())) {
          TypeAdapter typeAdapter = mStoryTypeAdapters.get(storyObject.getStoryType());
          typeAdapter.write(writer, storyObject);
        }
      }
      writer.endArray();
    }
  }
}
