package com.mivevex.android.model;

import com.mivevex.tellato.model.Schema;

/**
 * ModelItem is a super-class for holding database records.
 */
public abstract class ModelItem {
	public abstract Schema schema();
}
