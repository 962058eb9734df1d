package com.mivevex.android.network;

import android.util.Pair;

import app.network.PairList;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of key-value pairs to send along with an API request.
 *
 */
public class RequestParams extends PairList {
	// add function to add key-value pairs.
	public void put(String key, Object value) { add(new Pair<>(key, value)); }
	/**
	 * Same as put(). Duplicate keys are kept as separate pairs, in insertion order.
	 */
	public void add(String key, Object value) { add(new Pair<>(key, value)); }

	List<Pair<String, String>> toListOfParams() {
		List< Pair<String, String> > list = new ArrayList<>(size());
		for (Pair<String,Object> param : this) {
			// A null value throws NullPointerException here. Every other value is sent as its
			// toString().
			list.add(new Pair<>(param.first, param.second.toString()));
		}
		return list;
	}
}
