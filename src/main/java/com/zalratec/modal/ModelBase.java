package com.zalratec.modal;

import java.io.Serializable;

/**
 * Base of the models that are kept in the caches (serialized to disk).
 */
public class ModelBase implements Serializable {
    private static final long serialVersionUID = 1L;
}
