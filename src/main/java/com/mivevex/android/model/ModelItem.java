package com.mivevex.android.model;

/**
 * ModelItem is a super-class for holding database records.
 */
public abstract class ModelItem {
}
