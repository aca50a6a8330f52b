/*
 * Builds user records from rows of the users content provider and carries them between Android
 * components as Parcelables. getSelf keeps one cached AccountUser for the row marked current,
 * filled on first use or when forceReload asks for it, while getUser builds a fresh record for any
 * API id without touching that cache. Both derive the account-user flag, owner flag, allowed-type
 * flag and rename permission from the same columns in the same way. The constructor from a Parcel
 * and writeToParcel must stay in matching field order, and the nested AccountPermissions is
 * written as a nested Parcelable after the user fields.
 */
package com.telvilix.users;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.UsersTable;

public class AccountUser implements Parcelable
{
	/**
	 * Process-wide cache of the current user, read and replaced only while holding the class lock
	 * inside getSelf(boolean).
	 */
	private static AccountUser sAccountUser;
	
	String mApiUserId;
	String mDealerId;
	boolean mIsAccountOwner;
	boolean mIsAccountUser;
	String mParentId;
	AccountPermissions mPermissions;
	private String mUsername;
	
	/**
	 * Set only from the user-type range check during a load.
	 */
	private boolean mAllowedType;
	
	/**
	 * Discards the cached instance and queries again, so callers see changes to the current row.
	 */
	public static AccountUser forceReload()
	{
		return getSelf(true);
	}
	
	/**
	 * Loads under the class lock, so two threads asking at once get the same instance and only one
	 * query runs.
	 */
	private static AccountUser getSelf(boolean forceReload)
	{
		synchronized(AccountUser.class)
		{
			// A fresh object replaces the cache before the query, so a missing or empty result
			// leaves a user with null ids, false flags and default permissions rather than the old
			// values.
			if(sAccountUser == null || forceReload)
			{
				sAccountUser = new AccountUser();
				
				Cursor cursor = App.getInstance().getContentResolver().query(UsersTable.CONTENT_URI,
						new String[] { "user", "api_id", "user_type", "user_type_alt", "parent_id", "dealer_id" },
						"current = 1", null, null);
				if(cursor != null)
				{
					// Only the first matching row is used.
					if(cursor.moveToFirst())
					{
						int _userType = cursor.getInt(cursor.getColumnIndexOrThrow("user_type"));
						// Bit 0x20 of the user type or a "user" type string marks an account user
						boolean isAccountUser = ((_userType & 32) == 32);
						
						String userTypeStr = cursor.getString(cursor.getColumnIndexOrThrow("user_type_alt"));
						isAccountUser = isAccountUser || "user".equalsIgnoreCase(userTypeStr);
						
						String apiId = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));
						String parentId = cursor.getString(cursor.getColumnIndexOrThrow("parent_id"));
						
						sAccountUser.setAccountUser(isAccountUser);
						// Owner means an account user whose parent id equals its own API id,
						// ignoring case, so ids "A1" and "a1" count as equal.
						sAccountUser.setAccountOwner(isAccountUser && parentId.equalsIgnoreCase(apiId));
						sAccountUser.setApiUserId(apiId);
						sAccountUser.setParentId(parentId);
						sAccountUser.setDealerId(cursor.getString(cursor.getColumnIndexOrThrow("dealer_id")));
						// Inclusive range 32 to 96: a type of 48 is allowed and also has bit 0x20
						// set; 100 still has bit 0x20 set but is not allowed; 16 passes neither
						// test.
						sAccountUser.setAllowedType(_userType <= 96 && _userType >= 32);
						sAccountUser.setUsername(cursor.getString(cursor.getColumnIndexOrThrow("user")));
						// Rename permission follows the account-user flag and is not read from the
						// table.
						sAccountUser.getPermissions().setCanRenamePanel(sAccountUser.isAccountUser());
					}
					
					cursor.close();
				}
			}
			
			return sAccountUser;
		}
	}
	
	public static AccountUser getSelf()
	{
		return getSelf(false);
	}
	
	/**
	 * Builds a new, uncached record for the given id, using the same derivation as getSelf; when
	 * no row matches, only the default permissions are set.
	 */
	public static AccountUser getUser(String userId)
	{
		AccountUser user = new AccountUser();
		
		Cursor cursor = App.getInstance().getContentResolver().query(UsersTable.CONTENT_URI,
				new String[] { "user", "user_type", "user_type_alt", "parent_id", "dealer_id" },
				"api_id LIKE ?", new String[] { userId }, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				int _userType = cursor.getInt(cursor.getColumnIndexOrThrow("user_type"));
				// Bit 0x20 of the user type or a "user" type string marks an account user
				boolean isAccountUser = ((_userType & 32) == 32);
				
				String userTypeStr = cursor.getString(cursor.getColumnIndexOrThrow("user_type_alt"));
				isAccountUser = isAccountUser || "user".equalsIgnoreCase(userTypeStr);
				
				String parentId = cursor.getString(cursor.getColumnIndexOrThrow("parent_id"));
				
				user.setAccountUser(isAccountUser);
				// The supplied userId, not a column value, is compared with the parent id and
				// stored as the API id.
				user.setAccountOwner(isAccountUser && parentId.equalsIgnoreCase(userId));
				user.setApiUserId(userId);
				user.setParentId(parentId);
				user.setDealerId(cursor.getString(cursor.getColumnIndexOrThrow("dealer_id")));
				user.setAllowedType(_userType <= 96 && _userType >= 32);
				user.setUsername(cursor.getString(cursor.getColumnIndexOrThrow("user")));
				user.getPermissions().setCanRenamePanel(user.isAccountUser());
			}
			
			cursor.close();
		}
		
		return user;
	}
	
	/**
	 * Returns null for null or empty input; "abcdef" becomes "ab" followed by four bullets, while
	 * names of one or two characters come back unchanged.
	 */
	public static String obscureUsername(String username)
	{
		if(TextUtils.isEmpty(username))
		{
			return null;
		}
		
		// Keep the first two characters and mask the rest with bullets
		StringBuilder retVal = new StringBuilder(username);
		for(int i = 2; i < username.length(); ++i)
		{
			retVal.setCharAt(i, '\u2022');
		}
		
		return retVal.toString();
	}
	
	AccountUser()
	{
		mPermissions = new AccountPermissions();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value.
	 */
	private AccountUser(Parcel in)
	{
		mUsername = in.readString();
		mApiUserId = in.readString();
		mDealerId = in.readString();
		mIsAccountOwner = (in.readByte() != 0);
		mIsAccountUser = (in.readByte() != 0);
		mParentId = in.readString();
		mPermissions = in.readParcelable(AccountPermissions.class.getClassLoader());
	}
	
	public String getApiUserId()
	{
		return mApiUserId;
	}
	
	public String getDealerId()
	{
		return mDealerId;
	}
	
	public String getParentId()
	{
		return mParentId;
	}
	
	public AccountPermissions getPermissions()
	{
		return mPermissions;
	}
	
	public String getUsername()
	{
		return mUsername;
	}
	
	public boolean isAccountOwner()
	{
		return mIsAccountOwner;
	}
	
	public boolean isAccountUser()
	{
		return mIsAccountUser;
	}

	public boolean isAllowedType()
	{
		return mAllowedType;
	}

	/**
	 * Clears ids and role flags and installs a new default permission set; subclasses extend this
	 * and call it first.
	 */
	public void reset()
	{
		mApiUserId = null;
		mDealerId = null;
		mIsAccountOwner = false;
		mIsAccountUser = false;
		mParentId = null;
		mPermissions = new AccountPermissions();
	}
	
	void setAccountOwner(boolean accountOwner)
	{
		mIsAccountOwner = accountOwner;
	}
	
	public void setAccountUser(boolean accountUser)
	{
		mIsAccountUser = accountUser;
	}

	public void setAllowedType(boolean allowedType)
	{
		mAllowedType = allowedType;
	}
	
	void setApiUserId(String userId)
	{
		mApiUserId = userId;
	}
	
	public void setDealerId(String dealerId)
	{
		mDealerId = dealerId;
	}
	
	public void setParentId(String parentId)
	{
		mParentId = parentId;
	}

	public void setUsername(String username)
	{
		mUsername = username;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	/**
	 * The boolean flags are written as single bytes that the Parcel constructor reads back as
	 * nonzero.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mUsername);
		dest.writeString(mApiUserId);
		dest.writeString(mDealerId);
		dest.writeByte((byte)(mIsAccountOwner ? 1 : 0));
		dest.writeByte((byte)(mIsAccountUser ? 1 : 0));
		dest.writeString(mParentId);
		dest.writeParcelable(mPermissions, flags);
	}
	
	public static final Parcelable.Creator<AccountUser> CREATOR = new Parcelable.Creator<AccountUser>()
	{
		@Override
		public AccountUser createFromParcel(Parcel source)
		{
			return new AccountUser(source);
		}
		
		@Override
		public AccountUser[] newArray(int size)
		{
			return new AccountUser[size];
		}
	};
	
	/**
	 * Per-user capability flags, parceled as one byte; the setter is package-private, so only
	 * loaders in this package grant rights.
	 */
	public static class AccountPermissions implements Parcelable
	{
		private boolean mCanRenamePanel;
		
		AccountPermissions()
		{ }
		
		AccountPermissions(Parcel in)
		{
			mCanRenamePanel = (in.readByte() != 0);
		}
		
		public boolean canRenamePanel()
		{
			return mCanRenamePanel;
		}
		
		void setCanRenamePanel(boolean canRenamePanel)
		{
			mCanRenamePanel = canRenamePanel;
		}
		
		@Override
		public int describeContents()
		{
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			dest.writeByte((byte)(mCanRenamePanel ? 1 : 0));
		}
		
		public static final Parcelable.Creator<AccountPermissions> CREATOR = new Parcelable.Creator<AccountPermissions>()
		{
			@Override
			public AccountPermissions createFromParcel(Parcel source)
			{
				return new AccountPermissions(source);
			}
			
			@Override
			public AccountPermissions[] newArray(int size)
			{
				return new AccountPermissions[size];
			}
		};
	}
}
