package com.jalmenex.life.client.util;

import com.jalmenex.life.medicaldata.dto.SubmissionRightEncrypted;

import java.nio.charset.StandardCharsets;

/**
 * An adapter for <tt>SubmissionRight</tt> that renders it as a string or byte array.
 */
public class SubmissionRightToStringAdapter
{
    /**
     * Must be non-null; both render methods dereference it.
     */
    private SubmissionRightEncrypted delegation;

    /**
     * Construct an adapter with an instance of <tt>SubmissionRight</tt>.
     * @param delegation An instance of <tt>SubmissionRight</tt>
     */
    public SubmissionRightToStringAdapter(
            SubmissionRightEncrypted delegation )
    {

        this.delegation = delegation;

    }

    /**
     * Gives e.g. SubmissionRight{owner='a', delegatee='b', validFrom=..., validUntil=...,
     * recipient='c', submissionType='d'}. Null fields appear as null.
     */
    public String asString()
    {

        final StringBuilder sb = new StringBuilder();
        sb.append( "SubmissionRight{" );
        sb.append( "owner='" ).append( delegation.getOwner() ).append( '\'' );
        sb.append( ", delegatee='" ).append( delegation.getDelegatee() ).append( '\'' );
        sb.append( ", validFrom=" ).append( delegation.getValidFrom() );
        sb.append( ", validUntil=" ).append( delegation.getValidUntil() );
        sb.append( ", recipient='" ).append( delegation.getRecipient() ).append( '\'' );
        sb.append( ", submissionType='" ).append( delegation.getSubmissionType() ).append( '\'' );
        sb.append( '}' );

        return sb.toString();

    }

    public byte[] asBytes()
    {

        // Uses UTF-8, so content encodes the same on every machine.
        return asString().getBytes( StandardCharsets.UTF_8 );

    }

}
