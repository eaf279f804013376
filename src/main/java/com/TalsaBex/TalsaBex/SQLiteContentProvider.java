/*
 * Abstract ContentProvider base holding a per-thread transaction flag.
 */
package com.TalsaBex.TalsaBex;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
