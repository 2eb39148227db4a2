/*
 * Keeps one process-wide transfer manager on top of AbstractTransferrer and feeds it pending work
 * from the app's content indexes. createInstance must run once with a Context; until then
 * getInstance returns null. When the base class asks for transferables, each request from the
 * video, feelm, record and sasset indexes is bound to its parent Transfer and added to the
 * inherited transfers list. ensureAccessToken gates the work on a stored login.
 */
package com.weldavia.client.transfer;

import android.content.Context;

import app.device.Preferences;
import app.index.FeelmIndex;
import app.index.RecordIndex;
import app.index.SassetIndex;
import app.index.VideoIndex;
import app.log.Log2;

import com.weldavia.archive.Clip;
import com.weldavia.archive.Contribution;
import com.weldavia.archive.Export;
import com.weldavia.archive.Feelm;
import com.weldavia.archive.Record;
import com.weldavia.archive.Registry;
import com.weldavia.archive.Sasset;
import com.weldavia.shared.client.transfer.AbstractTransferrer;
import com.weldavia.shared.client.transfer.Transfer;
import com.weldavia.shared.client.transfer.TransferRequest;

import auth.UserStore;

import java.util.List;

public class Transferrer extends AbstractTransferrer
{
	// STATIC

	private static Transferrer instance;
	
	public static Transferrer createInstance( Context context )
	{
		if ( debug ) Log2.debug( "Transferrer", "createInstance" );
		
		// Later calls ignore their context and return the first instance.
		if ( instance == null )
		{
			instance = new Transferrer( context );
		}
		
		return instance;
	}
	
	public static Transferrer getInstance()
	{
		return instance;
	}

	// INSTANCE
	
	private Transferrer( Context context )
	{
		super( context );
	}
	
	private void queueTransfer( TransferRequest transferable )
	{
		// A request without a parent Transfer is skipped and never queued.
		Transfer parent = transferable.getParent();
		
		if ( parent != null )
		{
			parent.setTransferable( transferable );
			
			// A parent in state 1 is reset before it is queued again; parents in other states are
			// queued as they are.
			if ( parent.getState() == 1 )
			{
				parent.reset();
			}
			
			transfers.add( parent );
		}
	}
	
	@Override
	protected void loadTransferables()
	{
		// Video items are requests themselves, feelms and registries each carry a list of
		// requests, and sasset items are queued directly.
		for ( Export resource : (List<Export>) VideoIndex.getInstance().getItems() )
		{
			queueTransfer( resource );
		}
		
		for ( Feelm feelm : (List<Feelm>) FeelmIndex.getInstance().getItems() )
		{
			for ( TransferRequest transferable : (List<TransferRequest>) feelm.getTransfers() )
			{
				queueTransfer( transferable );
			}
		}
		
		for ( Registry registry : (List<Registry>) RecordIndex.getInstance().getItems() )
		{
			for ( TransferRequest transferable : (List<TransferRequest>) registry.getTransfers() )
			{
				queueTransfer( transferable );
			}
		}
		
		for ( TransferRequest transferable : (List<TransferRequest>) SassetIndex.getInstance().getItems() )
		{
			queueTransfer( transferable );
		}
	}

	@Override
	public String getStatusText( TransferRequest transferable )
	{
		// Checks run in this order and the first matching type wins, so a type that matches more
		// than one branch gets the earlier label; anything else is UNKNOWN.
		if ( transferable instanceof com.weldavia.archive.Export )
		{
			return "export";
		}
		else if ( transferable instanceof Clip )
		{
			return "clip";
		}
		else if ( transferable instanceof Contribution )
		{
			return "contribution";
		}
		else if ( transferable instanceof Feelm )
		{
			return "feelm";
		}
		else if ( transferable instanceof Record )
		{
			return "record";
		}
		else if ( transferable instanceof Sasset )
		{
			return "sasset";
		}
		else
		{
			return "UNKNOWN";
		}
	}

	@Override
	protected boolean ensureAccessToken()
	{
		// True only when a uid and an email are stored and UserStore holds a token for that email;
		// the token itself is not returned or checked further.
		boolean loggedIn = Preferences.getString( "uid" ) != null;
		
		if ( loggedIn )
		{
			String account = Preferences.getString( "email" );
			
			if ( account != null )
			{
				UserStore userStore = UserStore.getInstance();
				String accessToken = userStore.getAuthTokenByEmail( account );
				
				return accessToken != null;
			}
		}
		
		return false;
	}
}
