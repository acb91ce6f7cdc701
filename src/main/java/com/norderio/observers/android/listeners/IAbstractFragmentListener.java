package com.norderio.observers.android.listeners;

/**
 * Base interface for listeners of an abstract fragment
 */
public interface IAbstractFragmentListener {

}
