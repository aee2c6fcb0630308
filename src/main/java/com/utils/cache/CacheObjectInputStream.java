package com.utils.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a cached object back from a file that other apps can change: only the app's models, the
 * java.lang and java.util classes they hold and arrays of primitives are taken.
 */
class CacheObjectInputStream extends ObjectInputStream
{
	CacheObjectInputStream(byte[] bytes) throws IOException
	{
		super(new ByteArrayInputStream(bytes));
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
	{
		String name = desc.getName();
		if (!name.startsWith("com.zalratec.modal.") && !name.startsWith("java.lang.")
				&& !name.startsWith("java.util.") && !name.matches("\\[+[ZBCSIJFD]"))
		{
			throw new InvalidClassException(name, "not a cached type");
		}
		return super.resolveClass(desc);
	}
}
