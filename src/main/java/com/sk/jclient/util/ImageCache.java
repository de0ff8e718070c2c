/*
 * Keeps images and other objects in a least-recently-used cache. A Hashtable maps keys to entries
 * in a doubly linked list running from head, least recently used, to tail, most recent. put
 * appends at the tail and get moves a hit to the tail. When a capacity is set, put drops entries
 * from the head until the new size fits.
 */
package com.sk.jclient.util;

import com.sk.jclient.Main;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {

	private Hashtable entries;
	private CacheEntry head;
	private CacheEntry tail;

	private int currentSize;
	private int freeSize;
	private int peakSize;

	/**
	 * Shared by all instances. It stays -1, which disables eviction, when the setting is missing
	 * or not a number, and a later instance with a bad setting keeps the earlier value.
	 */
	static int capacity = -1;

	public ImageCache() {
		String cacheSize = Main.instance.getSetting("res-cache-size");

		try {
			capacity = Integer.parseInt(cacheSize);
		} catch (Exception ignore) {
		}

		entries = new Hashtable();
		clear();
	}

	public final void put(String key, Object value, int size) {
		// A key already present is neither replaced nor moved to the tail.
		if (entries.containsKey(key)) {
			return;
		} else {
			CacheEntry p = new CacheEntry(key, value, size);

			if (currentSize == 0) {
				head = p;
			} else {
				if (capacity > 0) {
					// Drops oldest entries until size fits; an item larger than the whole capacity
					// empties the list and is then kept alone, as a first entry is.
					evict(size);
				}

				if (tail != null) {
					tail.next = p;
				} else {
					head = p;
				}

				p.prev = tail;
			}

			tail = p;
			entries.put(key, p);
			currentSize += size;
			freeSize -= size;

			if (size > peakSize) {
				peakSize = size;
			}
		}
	}

	public final void putImage(String key, Image value) {
		// Size is counted in pixels, so a 20 by 10 image takes 200 units of capacity.
		put(key, value, value.getWidth() * value.getHeight());
	}

	private void unlink(CacheEntry e) {
		entries.remove(e.key);
		currentSize -= e.size;
		freeSize += e.size;

		if (e.prev != null) {
			e.prev.next = e.next;
		} else {
			head = e.next;
		}

		if (e.next != null) {
			e.next.prev = e.prev;
		} else {
			tail = e.prev;
		}
	}

	public final Object get(String key) {
		CacheEntry entry;

		if ((entry = (CacheEntry)entries.get(key)) != null) {
			if (entry.prev != null) {
				entry.prev.next = entry.next;
			} else {
				head = entry.next;
			}

			if (entry.next != null) {
				entry.next.prev = entry.prev;
			} else {
				tail = entry.prev;
			}

			entry.prev = tail;
			entry.next = null;

			if (tail != null) {
				tail.next = entry;
			}

			tail = entry;

			if (head == null) {
				head = entry;
			}
			return entry.value;
		} else {
			return null;
		}
	}

	/**
	 * Example: capacity 100 holding A of 40 and B of 40 leaves freeSize 20. Putting C of 30
	 * unlinks A, which raises freeSize to 60, and C is appended after B.
	 */
	private void evict(int size) {
		while (size > freeSize && head != null) {
			unlink(head);
		}

		// Unlinked entries no longer hold their values, so requesting a collection here lets their
		// memory be reclaimed before the new item is stored.
		System.gc();
	}

	public final void clear() {
		currentSize = 0;
		freeSize = capacity;
		peakSize = 0;

		entries.clear();

		head = null;
		tail = null;

		System.gc();
	}

	private static final class CacheEntry {
		String key;
		Object value;
		int size;
		CacheEntry next;
		CacheEntry prev;

		CacheEntry(String key, Object value, int size) {
			this.key = key;
			this.value = value;
			this.size = size;
		}
	}

}
