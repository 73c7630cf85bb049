/*
 * Represents a response message tree: a ResponseHeader structure with protocol version, time stamp
 * and batch count, followed by one child per batch item. One constructor assembles that tree from
 * values. The other parses a received TTLV by checking the header's tags and types and wrapping
 * each later child as a ResponseBatchItem. The typed getters build a per-operation response object
 * from batch item i on first request and cache it by index in responses, so later calls for the
 * same index return the same object.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResponseMessage extends TTLV {

    /**
     * Header values, set by whichever constructor ran.
     */
    private ProtocolVersion protocolVersion;
    private Date timeStamp;
    private int batchCount;
    /**
     * Initialized here so the parsing constructor can append to it; the building constructor
     * replaces it with the caller's list or a new empty list.
     */
    private List<ResponseBatchItem> batchItems = new ArrayList<ResponseBatchItem>();
    /**
     * Lazy cache of typed response wrappers, indexed like batchItems; null until the first
     * getCached call, and slots for indexes never requested hold null.
     */
    private List<TTLV> responses;

    /**
     * Builds the tree with the header first and the batch items appended after it through cat.
     * batchCount is written as given and is not derived from batchItems.size(), so the caller must
     * keep the two consistent.
     */
    public ResponseMessage(ProtocolVersion protocolVersion, Date timeStamp, int batchCount, List<ResponseBatchItem> batchItems) {
        super(Tag.ResponseMessage, cat(
            new TTLV(Tag.ResponseHeader, protocolVersion, dateTime(Tag.TimeStamp, timeStamp), integer(Tag.BatchCount, batchCount)),
            batchItems));
        this.protocolVersion = protocolVersion;
        this.timeStamp = timeStamp;
        this.batchCount = batchCount;
        // A null list is stored as an empty list, so getBatchItems and the typed getters never see
        // null.
        this.batchItems = (batchItems == null ? new ArrayList<ResponseBatchItem>() : batchItems);
    }

    /**
     * Parses a received message: child 0 must be the ResponseHeader, and every later child is
     * taken as a batch item.
     */
    public ResponseMessage(TTLV response) {
        super(response);
        response.validate("ResponseMessage", Tag.ResponseMessage, Type.Structure, 1, -1);
        TTLV header;
        (header = get(0)).validate("ResponseHeader", Tag.ResponseHeader, Type.Structure, 3, 3);
        // Header children are read by position: protocol version at 0, time stamp at 1, batch
        // count at 2.
        protocolVersion = new ProtocolVersion(header.get(0));
        header.get(1).validate("ResponseHeaderTimeStamp", Tag.TimeStamp, Type.DateTime, 0, 0);
        timeStamp = header.get(1).getValueDate();
        header.get(2).validate("ResponseHeaderBatchCount", Tag.BatchCount, Type.Integer, 0, 0);
        // The batch count is taken as sent and is not checked against the number of batch items
        // parsed below.
        batchCount = header.get(2).getValueInt();
        // Starts at 1 to skip the header; a message with a header and two items has split().size()
        // 3, so children 1 and 2 become batchItems 0 and 1.
        for (int i = 1; i < split().size(); i += 1) {
            batchItems.add(new ResponseBatchItem(get(i)));
        }
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public int getBatchCount() {
        return batchCount;
    }

    public List<ResponseBatchItem> getBatchItems() {
        return batchItems;
    }

    /**
     * Returns batch item i as a CreateResponse, building it on the first call and caching it;
     * every typed getter below follows the same pattern. The cache keeps one object per index
     * whatever its type, so asking for a different type at an index already cached throws
     * ClassCastException, and an i past the end of batchItems throws IndexOutOfBoundsException
     * when the wrapper is built.
     */
    public CreateResponse getCreateResponse(int i) {
        return (CreateResponse)(getCached(i) != null ? getCached(i) : setCached(i, new CreateResponse(batchItems.get(i))));
    }

    public CreateKeyPairResponse getCreateKeyPairResponse(int i) {
        return (CreateKeyPairResponse)(getCached(i) != null ? getCached(i) : setCached(i, new CreateKeyPairResponse(batchItems.get(i))));
    }

    public RegisterResponse getRegisterResponse(int i) {
        return (RegisterResponse)(getCached(i) != null ? getCached(i) : setCached(i, new RegisterResponse(batchItems.get(i))));
    }

    public ReKeyResponse getReKeyResponse(int i) {
        return (ReKeyResponse)(getCached(i) != null ? getCached(i) : setCached(i, new ReKeyResponse(batchItems.get(i))));
    }

    public ReKeyKeyPairResponse getReKeyKeyPairResponse(int i) {
        return (ReKeyKeyPairResponse)(getCached(i) != null ? getCached(i) : setCached(i, new ReKeyKeyPairResponse(batchItems.get(i))));
    }

    public DeriveKeyResponse getDeriveKeyResponse(int i) {
        return (DeriveKeyResponse)(getCached(i) != null ? getCached(i) : setCached(i, new DeriveKeyResponse(batchItems.get(i))));
    }

    public CertifyResponse getCertifyResponse(int i) {
        return (CertifyResponse)(getCached(i) != null ? getCached(i) : setCached(i, new CertifyResponse(batchItems.get(i))));
    }

    public ReCertifyResponse getReCertifyResponse(int i) {
        return (ReCertifyResponse)(getCached(i) != null ? getCached(i) : setCached(i, new ReCertifyResponse(batchItems.get(i))));
    }

    public LocateResponse getLocateResponse(int i) {
        return (LocateResponse)(getCached(i) != null ? getCached(i) : setCached(i, new LocateResponse(batchItems.get(i))));
    }

    public CheckResponse getCheckResponse(int i) {
        return (CheckResponse)(getCached(i) != null ? getCached(i) : setCached(i, new CheckResponse(batchItems.get(i))));
    }

    public GetResponse getGetResponse(int i) {
        return (GetResponse)(getCached(i) != null ? getCached(i) : setCached(i, new GetResponse(batchItems.get(i))));
    }

    public GetAttributesResponse getGetAttributesResponse(int i) {
        return (GetAttributesResponse)(getCached(i) != null ? getCached(i) : setCached(i, new GetAttributesResponse(batchItems.get(i))));
    }

    public GetAttributeListResponse getGetAttributeListResponse(int i) {
        return (GetAttributeListResponse)(getCached(i) != null ? getCached(i) : setCached(i, new GetAttributeListResponse(batchItems.get(i))));
    }

    public AddAttributeResponse getAddAttributeResponse(int i) {
        return (AddAttributeResponse)(getCached(i) != null ? getCached(i) : setCached(i, new AddAttributeResponse(batchItems.get(i))));
    }

    public ModifyAttributeResponse getModifyAttributeResponse(int i) {
        return (ModifyAttributeResponse)(getCached(i) != null ? getCached(i) : setCached(i, new ModifyAttributeResponse(batchItems.get(i))));
    }

    public DeleteAttributeResponse getDeleteAttributeResponse(int i) {
        return (DeleteAttributeResponse)(getCached(i) != null ? getCached(i) : setCached(i, new DeleteAttributeResponse(batchItems.get(i))));
    }

    public ObtainLeaseResponse getObtainLeaseResponse(int i) {
        return (ObtainLeaseResponse)(getCached(i) != null ? getCached(i) : setCached(i, new ObtainLeaseResponse(batchItems.get(i))));
    }

    public GetUsageAllocationResponse getGetUsageAllocationResponse(int i) {
        return (GetUsageAllocationResponse)(getCached(i) != null ? getCached(i) : setCached(i, new GetUsageAllocationResponse(batchItems.get(i))));
    }

    public ActivateResponse getActivateResponse(int i) {
        return (ActivateResponse)(getCached(i) != null ? getCached(i) : setCached(i, new ActivateResponse(batchItems.get(i))));
    }

    public RevokeResponse getRevokeResponse(int i) {
        return (RevokeResponse)(getCached(i) != null ? getCached(i) : setCached(i, new RevokeResponse(batchItems.get(i))));
    }

    public DestroyResponse getDestroyResponse(int i) {
        return (DestroyResponse)(getCached(i) != null ? getCached(i) : setCached(i, new DestroyResponse(batchItems.get(i))));
    }

    public ArchiveResponse getArchiveResponse(int i) {
        return (ArchiveResponse)(getCached(i) != null ? getCached(i) : setCached(i, new ArchiveResponse(batchItems.get(i))));
    }

    public RecoverResponse getRecoverResponse(int i) {
        return (RecoverResponse)(getCached(i) != null ? getCached(i) : setCached(i, new RecoverResponse(batchItems.get(i))));
    }

    public ValidateResponse getValidateResponse(int i) {
        return (ValidateResponse)(getCached(i) != null ? getCached(i) : setCached(i, new ValidateResponse(batchItems.get(i))));
    }

    public QueryResponse getQueryResponse(int i) {
        return (QueryResponse)(getCached(i) != null ? getCached(i) : setCached(i, new QueryResponse(batchItems.get(i))));
    }

    public DiscoverVersionsResponse getDiscoverVersionsResponse(int i) {
        return (DiscoverVersionsResponse)(getCached(i) != null ? getCached(i) : setCached(i, new DiscoverVersionsResponse(batchItems.get(i))));
    }

    /**
     * The operation is used only when the wrapper is first built; a later call for the same index
     * returns the cached object whatever operation is passed.
     */
    public CryptResponse getCryptResponse(Operation operation, int i) {
        return (CryptResponse)(getCached(i) != null ? getCached(i) : setCached(i, new CryptResponse(operation, batchItems.get(i))));
    }

    /**
     * As with getCryptResponse, the operation matters only on the first call for index i.
     */
    public MacResponse getMacResponse(Operation operation, int i) {
        return (MacResponse)(getCached(i) != null ? getCached(i) : setCached(i, new MacResponse(operation, batchItems.get(i))));
    }

    public HashResponse getHashResponse(int i) {
        return (HashResponse)(getCached(i) != null ? getCached(i) : setCached(i, new HashResponse(batchItems.get(i))));
    }

    public CancelResponse getCancelResponse(int i) {
        return (CancelResponse)(getCached(i) != null ? getCached(i) : setCached(i, new CancelResponse(batchItems.get(i))));
    }

    public SQLSelectResponse getSQLSelectResponse(int i) {
        return (SQLSelectResponse)(getCached(i) != null ? getCached(i) : setCached(i, new SQLSelectResponse(batchItems.get(i))));
    }

    public SQLInsertResponse getSQLInsertResponse(int i) {
        return (SQLInsertResponse)(getCached(i) != null ? getCached(i) : setCached(i, new SQLInsertResponse(batchItems.get(i))));
    }

    public SQLUpdateResponse getSQLUpdateResponse(int i) {
        return (SQLUpdateResponse)(getCached(i) != null ? getCached(i) : setCached(i, new SQLUpdateResponse(batchItems.get(i))));
    }

    public SQLDeleteResponse getSQLDeleteResponse(int i) {
        return (SQLDeleteResponse)(getCached(i) != null ? getCached(i) : setCached(i, new SQLDeleteResponse(batchItems.get(i))));
    }

    public NotifyResponse getNotifyResponse(int i) {
        return (NotifyResponse)(getCached(i) != null ? getCached(i) : setCached(i, new NotifyResponse(batchItems.get(i))));
    }

    public PutResponse getPutResponse(int i) {
        return (PutResponse)(getCached(i) != null ? getCached(i) : setCached(i, new PutResponse(batchItems.get(i))));
    }

    /**
     * Returns the wrapper cached at i, or null when the slot is empty or i is past the end. It
     * also creates the list on first use, which setCached relies on, so each getter calls this
     * before setCached.
     */
    private TTLV getCached(int i) {
        if (responses == null) {
            responses = new ArrayList<TTLV>();
        }
        if (responses.size() > i) {
            return responses.get(i);
        }
        return null;
    }

    private TTLV setCached(int i, TTLV ttlv) {
        // Pads with nulls so set(i) has a slot; with an empty cache, setCached(2, x) leaves [null,
        // null, x].
        while (responses.size() <= i) {
            responses.add(null);
        }
        responses.set(i, ttlv);
        // Returns the stored object so a getter can cache and return it in one expression.
        return ttlv;
    }
}
