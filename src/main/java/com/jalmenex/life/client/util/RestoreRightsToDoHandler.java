/*
 * Handles queued to-do entries of type RESTORE_RIGHTS by reading a participant entry from a data
 * stream and restoring that recipient's rights. For a recipient and reset time, it restores
 * invoice rights fetched from the Invoice backend, grants medical access, and then restores access
 * rights fetched from the MedicalData backend.
 */
package com.jalmenex.life.client.util;

import com.jalmenex.life.client.Shell;
import com.jalmenex.life.invoice.api.RightService;
import com.jalmenex.life.invoice.dto.Right;
import com.jalmenex.life.medicaldata.api.RightsService;
import com.jalmenex.life.medicaldata.dto.AccessRight;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;

public class RestoreRightsToDoHandler extends TodoHandler
{
    public final static String TODO_TYPE_RESTORE_RIGHTS = "RESTORE_RIGHTS";

    public final static String ENTRY_TYPE_PARTICIPANT = "PARTICIPANT";

    private final Shell shell;

    public RestoreRightsToDoHandler(
            final Shell shell )
    {
        this.shell = shell;
    }

    @Override
    public boolean handles(
            final @Nonnull String type )
    {
        return type.equals( TODO_TYPE_RESTORE_RIGHTS );
    }

    @Override
    public boolean handle(
            final @Nonnull DataInputStream in )
            throws IOException
    {
        // Fields are read in a fixed order with readUTF: entry type, then recipient ID, then the
        // reset time as a string parsed by DateTime.parse. Whatever writes the entry must use the
        // same order.
        final String entryType = in.readUTF();
        if (entryType.equals( ENTRY_TYPE_PARTICIPANT ))
        {
            String recipientId = in.readUTF();
            DateTime resetAt = DateTime.parse( in.readUTF() );
            if (recipientId != null && resetAt != null)
            {
                Collection<Right> rights =
                        shell.getBackendProxyFactory().createProxy( "Invoice", RightService.class )
                             .getRightsForRecipient( recipientId, resetAt );
                if (rights != null && !rights.isEmpty())
                    shell.getInvoiceService().restoreRecipientRights( rights );
                // The grant runs whether or not any invoice rights were found, and before the
                // access rights are restored.
                shell.getMedicalAccessControlService()
                     .grantAccess( recipientId, null, null,
                             false, false, true );
                Collection<AccessRight> accessRights =
                        shell.getBackendProxyFactory()
                             .createProxy( "MedicalData", RightsService.class )
                             .getAccessRightsForRecipient( recipientId, resetAt );
                if (accessRights != null && !accessRights.isEmpty())
                    shell.getMedicalAccessControlService().restoreAccessRights( accessRights );
            }
            // A PARTICIPANT entry counts as handled once it is read; any other entry type returns
            // false after only the type has been read.
            return true;
        }
        return false;
    }

    @Override
    public void finish()
    {
        return;
    }
}
