/*
 * Parses two JSON server replies into in-memory lists: NearbyPersons turns a reply with
 * "error_code" and "result" into NearbyPerson entries (distance, profile fields and book names),
 * and NearbyPersonDetail turns a reply with "errno" and "data" into Book.BookMeta entries. Each
 * loadFromjson clears its list first and returns true only when the status field equals "0".
 * Callers then read the list through getCount and an index getter.
 */
package com.zalratec.modal;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Nearby
{
	public static class NearbyPersons
	{
		public static class NearbyPerson extends PersonalInfoBase
		{
			protected int mDistance = 0;
			protected int mBookNum = 0;
			protected String mUid = null;
			protected ArrayList<String> mBooks = new ArrayList<String>();
			
			public int getDistance()
			{
				return mDistance;
			}
			
			/**
			 * Rounds the distance up into display buckets: below 100 gives "100m", below 300
			 * "300m", below 500 "500m" and below 1000 "1km". From 1000 on it is whole kilometres,
			 * truncated and capped at 99, so 2500 gives "2km" and 150000 gives "99km". Negative
			 * values fall into the first bucket.
			 */
			public String getDistanceStr()
			{
				String meters = null;
				if (mDistance < 100)
					meters = "100m";
				else if (mDistance < 300)
					meters = "300m";
				else if (mDistance < 500)
					meters = "500m";
				else if (mDistance < 1000)
					meters = "1km";
				else
				{
					int km = mDistance / 1000;
					if (km > 99)
						km = 99;
					meters = String.valueOf(km) + "km";
				}
				return meters;
			}
			
			public ArrayList<String> getBookNames()
			{
				return mBooks;
			}
			
			public String getUid()
			{
				return mUid;
			}
			
			public int getBookNum()
			{
				return mBookNum;
			}
		}
		
		private ArrayList<NearbyPerson> mPersons = null;
		
		public NearbyPersons()
		{
			mPersons = new ArrayList<NearbyPersons.NearbyPerson>();
		}
		
		public void clear()
		{
			mPersons.clear();
		}
		
		public boolean loadFromjson(String json)
		{
			boolean bOk = false;
			try
			{
				// Cleared before parsing, so a status other than "0" leaves the list empty; a
				// JSONException thrown midway keeps the entries added so far and returns false.
				mPersons.clear();
				JSONObject jsonobj = new JSONObject(json);
				String errono = jsonobj.getString("error_code");
				if (errono.equals("0"))
				{
					JSONArray jsonarray = jsonobj.getJSONArray("result");
					int count = jsonarray.length();
					for (int i = 0; i < count; ++i)
					{
						JSONObject obj = jsonarray.getJSONObject(i);
						// Entries without a uid are skipped; the other fields fall back to
						// defaults, including a fixed default name.
						String uid = obj.optString("uid", null);
						if (uid == null)
							continue;
						
						NearbyPerson person = new NearbyPerson();
						person.mUid = uid;
						person.mDistance = obj.optInt("distance", 0);
						person.setUserName(obj.optString("name", "匿名书友"));
						person.setHeadImg(obj.optString("head", null));
						person.setExperience(obj.optInt("exp", 0));
						person.setSex(obj.optInt("sex", 0));
						person.mBookNum = obj.optInt("booknum", 0);
						
						JSONArray books = obj.optJSONArray("books");
						if (books != null)
						{
							final int bookcount = books.length();
							for (int j = 0; j < bookcount; ++j)
							{
								// optString yields an empty string for a missing or null slot, and
								// empty names are not kept.
								String bookname = books.optString(j);
								if (bookname.length() > 0)
									person.mBooks.add(bookname);
							}
						}
						
						mPersons.add(person);
					}
					bOk = true;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			return bOk;
		}
		
		public int getCount()
		{
			return mPersons.size();
		}
		
		public NearbyPerson getPerson(int idx)
		{
			return mPersons.get(idx);
		}
	}
	
	public static class NearbyPersonDetail
	{
		ArrayList<Book.BookMeta> mBooks = new ArrayList<Book.BookMeta>();
		
		public int getCount()
		{
			return mBooks.size();
		}
		
		public Book.BookMeta getBook(int idx)
		{
			return mBooks.get(idx);
		}
		
		public boolean loadFromjson(String json)
		{
			boolean bOk = false;
			
			try
			{
				mBooks.clear();
				JSONObject jsonobj = new JSONObject(json);
				String errno = jsonobj.getString("errno");
				if (errno.equals("0"))
				{
					JSONArray jsonbooks = jsonobj.getJSONArray("data");
					final int count = jsonbooks.length();
					
					for (int i = 0; i < count; ++i)
					{
						JSONObject bookjson = jsonbooks.getJSONObject(i);
						Book.BookMeta bookmeta = new Book.BookMeta();
						// mergeFrom decides whether the entry is kept; a rejected item is dropped
						// without failing the load.
						if (bookmeta.mergeFrom(bookjson))
							mBooks.add(bookmeta);
					}
					bOk = true;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// Unlike NearbyPersons, any parse error leaves the book list empty.
				mBooks.clear();
			}		
			
			return bOk;
		}
	}
}
