/*
 * Extends the account user with per-device details for one panel serial: user number, master flag,
 * optional decrypted PIN and password, and a wider set of arming and zone permissions. getUser
 * starts from the cached current account user, copies its ids, role flags and rename permission,
 * then overlays the first matching row from the Helix users table for that serial and account.
 * HelixPermissions stacks ten more flags on the base permission byte. Parceling writes the same
 * leading fields as AccountUser and then appends the Helix fields, so the Parcel constructor must
 * read them in that same order.
 */
package com.telvilix.users;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.util.EncryptionManager;

public class HelixUser extends AccountUser
{
	/**
	 * Stays -1 when no device row is found or after reset.
	 */
	private int mUserNumber = -1;
	private String mUserPassword;
	private String mUserPIN;
	private boolean mIsMasterUser;
	
	private HelixUser()
	{
		super();
		
		mPermissions = new HelixPermissions();
	}
	
	/**
	 * Mirrors writeToParcel: the seven AccountUser fields first, then master flag, user number,
	 * password and PIN.
	 */
	private HelixUser(Parcel in)
	{
		setUsername(in.readString());
		mApiUserId = in.readString();
		mDealerId = in.readString();
		mIsAccountOwner = (in.readByte() != 0);
		mIsAccountUser = (in.readByte() != 0);
		mParentId = in.readString();
		mPermissions = in.readParcelable(HelixPermissions.class.getClassLoader());
		
		mIsMasterUser = (in.readByte() != 0);
		mUserNumber = in.readInt();
		
		mUserPassword = in.readString();
		mUserPIN = in.readString();
	}
	
	public static HelixUser getUser(String serial)
	{
    	return getUser(serial, false);
	}

	/**
	 * Returns a new HelixUser each call; with includePassword false the PIN and password stay null
	 * even when the row has them.
	 */
	public static HelixUser getUser(String serial, boolean includePassword)
	{
		// Uses the cached current user without forcing a reload, so its values are only as fresh
		// as the last getSelf load.
		AccountUser accountUser = AccountUser.getSelf();
		
		HelixUser user = new HelixUser();
		user.setApiUserId(accountUser.getApiUserId());
		user.setAccountOwner(accountUser.isAccountOwner());
		user.setAccountUser(accountUser.isAccountUser());
		user.setParentId(accountUser.getParentId());
		user.setDealerId(accountUser.getDealerId());
		
		HelixPermissions permissions = user.getPermissions();
		permissions.setCanRenamePanel(accountUser.getPermissions().canRenamePanel());
		
		// Rows are selected by device serial and the current user's API id; a missing row leaves
		// the copied account fields, user number -1, a null username and default permissions apart
		// from rename.
		Cursor cursor = App.getInstance().getContentResolver().query(HelixUsersTable.CONTENT_URI, null,
				"device_id_fkey = ? AND api_user_id LIKE ?", new String[] { serial, accountUser.getApiUserId() }, null);
		if(cursor != null)
		{
			if(cursor.moveToFirst())
			{
				user.setMasterUser(cursor.getInt(cursor.getColumnIndexOrThrow("is_master")) == 1);
				user.setUserNumber(cursor.getInt(cursor.getColumnIndexOrThrow("user_number")));
				
				// These two columns override the API id copied from the account user and fill the
				// username.
				user.setApiUserId(cursor.getString(cursor.getColumnIndexOrThrow("api_user_id")));
				user.setUsername(cursor.getString(cursor.getColumnIndexOrThrow("username")));
				
				// Empty or null stored values are skipped, so the matching field stays null
				// instead of being passed to EncryptionManager.decrypt.
				if(includePassword)
				{
					String pin = cursor.getString(cursor.getColumnIndexOrThrow("pin"));
					if(!TextUtils.isEmpty(pin))
					{
						user.setUserPIN(EncryptionManager.decrypt(pin));
					}
					String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));
					if(!TextUtils.isEmpty(password))
					{
						user.setUserPassword(EncryptionManager.decrypt(password));
					}
				}
				
				// Only a stored value of exactly 1 grants a permission; 0, 2 or any other value
				// yields false.
				permissions.setCanArmLevel1(cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_1")) == 1);
				permissions.setCanArmLevel2(cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_2")) == 1);
				permissions.setCanArmLevel3(cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_3")) == 1);
				permissions.setCanArmLevel4(cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_4")) == 1);
				permissions.setCanArmLevel5(cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_5")) == 1);
				permissions.setCanArmLevel6(cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_6")) == 1);
				permissions.setCanArmLevel7(cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_7")) == 1);
				permissions.setCanArmLevel8(cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_8")) == 1);
				permissions.setCanBypassZones(cursor.getInt(cursor.getColumnIndexOrThrow("can_bypass_zones")) == 1);
				// The chime permission comes from the master flag and has no column of its own.
				permissions.setCanSetChimes(user.isMasterUser());
			}
			
			cursor.close();
		}
		
		return user;
	}
	
	public String getUserPassword()
	{
		return mUserPassword;
	}
	
	public void setUserPassword(String password)
	{
		mUserPassword = password;
	}
	
	/**
	 * The cast relies on mPermissions holding a HelixPermissions, which the no-arg constructor,
	 * reset and the Parcel constructor assign.
	 */
	@Override
	public HelixPermissions getPermissions()
	{
		return (HelixPermissions)mPermissions;
	}
	
	public int getUserNumber()
	{
		return mUserNumber;
	}
	
	private void setUserNumber(int userNumber)
	{
		mUserNumber = userNumber;
	}
	
	public String getUserPIN()
	{
		return mUserPIN;
	}
	
	private void setUserPIN(String pin)
	{
		mUserPIN = pin;
	}
	
	public boolean isMasterUser()
	{
		return mIsMasterUser;
	}
	
	private void setMasterUser(boolean masterUser)
	{
		mIsMasterUser = masterUser;
	}
	
	/**
	 * After the base reset, swaps in Helix permissions so the getPermissions cast keeps working,
	 * and clears the device-specific fields.
	 */
	@Override
	public void reset()
	{
		super.reset();
		
		mIsMasterUser = false;
		mPermissions = new HelixPermissions();
		mUserNumber = -1;
		mUserPIN = null;
		mUserPassword = null;
	}
	
	/**
	 * Keeps the base field order so the leading layout matches AccountUser, then appends the
	 * Helix-only fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(getUsername());
		dest.writeString(mApiUserId);
		dest.writeString(mDealerId);
		dest.writeByte((byte)(mIsAccountOwner ? 1 : 0));
		dest.writeByte((byte)(mIsAccountUser ? 1 : 0));
		dest.writeString(mParentId);
		dest.writeParcelable(mPermissions, flags);
		
		dest.writeByte((byte)(mIsMasterUser ? 1 : 0));
		dest.writeInt(mUserNumber);
		
		dest.writeString(mUserPassword);
		dest.writeString(mUserPIN);
	}
	
	public static final Parcelable.Creator<HelixUser> CREATOR = new Parcelable.Creator<HelixUser>()
	{
		@Override
		public HelixUser createFromParcel(Parcel source)
		{
			return new HelixUser(source);
		}
		
		@Override
		public HelixUser[] newArray(int size)
		{
			return new HelixUser[size];
		}
	};
	
	/**
	 * Adds eight arming levels, zone bypass and chimes to the base rename flag; all default to
	 * false until getUser sets them.
	 */
	public static class HelixPermissions extends AccountPermissions
	{
		private boolean mCanArmLevel1;
		private boolean mCanArmLevel2;
		private boolean mCanArmLevel3;
		private boolean mCanArmLevel4;
		private boolean mCanArmLevel5;
		private boolean mCanArmLevel6;
		private boolean mCanArmLevel7;
		private boolean mCanArmLevel8;
		private boolean mCanBypassZones;
		private boolean mCanSetChimes;
		
		HelixPermissions()
		{ }
		
		/**
		 * The base constructor consumes the rename byte first, then the ten Helix flags follow in
		 * field order.
		 */
		private HelixPermissions(Parcel in)
		{
			super(in);
			
			mCanArmLevel1 = (in.readByte() != 0);
			mCanArmLevel2 = (in.readByte() != 0);
			mCanArmLevel3 = (in.readByte() != 0);
			mCanArmLevel4 = (in.readByte() != 0);
			mCanArmLevel5 = (in.readByte() != 0);
			mCanArmLevel6 = (in.readByte() != 0);
			mCanArmLevel7 = (in.readByte() != 0);
			mCanArmLevel8 = (in.readByte() != 0);
			mCanBypassZones = (in.readByte() != 0);
			mCanSetChimes = (in.readByte() != 0);
		}
		
		public boolean canArmLevel1()
		{
			return mCanArmLevel1;
		}

		public boolean canArmLevel2()
		{
			return mCanArmLevel2;
		}

		public boolean canArmLevel3()
		{
			return mCanArmLevel3;
		}

		public boolean canArmLevel4()
		{
			return mCanArmLevel4;
		}

		public boolean canArmLevel5()
		{
			return mCanArmLevel5;
		}

		public boolean canArmLevel6()
		{
			return mCanArmLevel6;
		}

		public boolean canArmLevel7()
		{
			return mCanArmLevel7;
		}

		public boolean canArmLevel8()
		{
			return mCanArmLevel8;
		}

		public boolean canBypassZones()
		{
			return mCanBypassZones;
		}
		
		public boolean canSetChimes()
		{
			return mCanSetChimes;
		}
		
		void setCanArmLevel1(boolean canArmLevel1)
		{
			mCanArmLevel1 = canArmLevel1;
		}

		void setCanArmLevel2(boolean canArmLevel2)
		{
			mCanArmLevel2 = canArmLevel2;
		}

		void setCanArmLevel3(boolean canArmLevel3)
		{
			mCanArmLevel3 = canArmLevel3;
		}

		void setCanArmLevel4(boolean canArmLevel4)
		{
			mCanArmLevel4 = canArmLevel4;
		}

		void setCanArmLevel5(boolean canArmLevel5)
		{
			mCanArmLevel5 = canArmLevel5;
		}

		void setCanArmLevel6(boolean canArmLevel6)
		{
			mCanArmLevel6 = canArmLevel6;
		}

		void setCanArmLevel7(boolean canArmLevel7)
		{
			mCanArmLevel7 = canArmLevel7;
		}

		void setCanArmLevel8(boolean canArmLevel8)
		{
			mCanArmLevel8 = canArmLevel8;
		}
		
		void setCanBypassZones(boolean canBypassZones)
		{
			mCanBypassZones = canBypassZones;
		}
		
		void setCanSetChimes(boolean canSetChimes)
		{
			mCanSetChimes = canSetChimes;
		}
		
		/**
		 * Base byte first, then the ten flags in the order the Parcel constructor reads them.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			
			dest.writeByte((byte)(mCanArmLevel1 ? 1 : 0));
			dest.writeByte((byte)(mCanArmLevel2 ? 1 : 0));
			dest.writeByte((byte)(mCanArmLevel3 ? 1 : 0));
			dest.writeByte((byte)(mCanArmLevel4 ? 1 : 0));
			dest.writeByte((byte)(mCanArmLevel5 ? 1 : 0));
			dest.writeByte((byte)(mCanArmLevel6 ? 1 : 0));
			dest.writeByte((byte)(mCanArmLevel7 ? 1 : 0));
			dest.writeByte((byte)(mCanArmLevel8 ? 1 : 0));
			dest.writeByte((byte)(mCanBypassZones ? 1 : 0));
			dest.writeByte((byte)(mCanSetChimes ? 1 : 0));
		}
		
		public static final Parcelable.Creator<HelixPermissions> CREATOR = new Parcelable.Creator<HelixPermissions>()
		{
			@Override
			public HelixPermissions createFromParcel(Parcel source)
			{
				return new HelixPermissions(source);
			}
			
			@Override
			public HelixPermissions[] newArray(int size)
			{
				return new HelixPermissions[size];
			}
		};
	}
}
