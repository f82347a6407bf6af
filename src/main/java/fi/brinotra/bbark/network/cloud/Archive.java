package fi.brinotra.bbark.network.cloud;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Archive {

    private static Descriptors.FileDescriptor descriptor;

    private static final Descriptors.Descriptor internal_static_ArchiverTrackingTarget_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_ArchiverTrackingTarget_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_ArchivedTrackingData_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_ArchivedTrackingData_fieldAccessorTable;

    private Archive() {}

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor
            getDescriptor() {
        return descriptor;
    }

    static {
        String[] descriptorData = new String[] { "\n\rarchive.proto\"h\n\u0016ArchiverTrackingTarget\u0012\u0013\n\u000btarget_uuid\u0018\u0001 \u0002(\t\u0012\u0014\n\fphone_number\u0018\u0002 \u0002(\t\u0012#\n\u0004data\u0018\n \u0003(\u000b2\u0015.ArchivedTrackingData\"\u00f8\u0002\n\u0014ArchivedTrackingData\u0012\u0011\n\ttimestamp\u0018\u0001 \u0002(\r\u0012\u0010\n\blatitude\u0018\u0002 \u0002(\u0002\u0012\u0011\n\tlongitude\u0018\u0003 \u0002(\u0002\u0012\r\n\u0005speed\u0018\u0004 \u0001(\u0002\u0012\u000f\n\u0007heading\u0018\u0005 \u0001(\r\u0012\u000f\n\u0007battery\u0018\u0006 \u0001(\r\u0012\u0011\n\tbark_freq\u0018\u0007 \u0001(\r\u0012\u0016\n\u000egps_satellites\u0018\b \u0001(\r\u0012\u0017\n\u000fgnss_satellites\u0018\t \u0001(\r\u0012\u001b\n\u0013gsm_signal_strength\u0018\n \u0001(\r\u0012\u000e\n\u0006moving\u0018\u000b \u0001(\b\u0012\u000f\n\u0007message\u0018\f \u0001(\t\u0012\u0010\n\bdistance\u0018\r \u0001(\u0002\u0012",
                "\u0014\n\fmessage_from\u0018\u000e \u0001(\t\u0012\u001a\n\u0012received_timestamp\u0018\u000f \u0001(\u0004\u0012\u001a\n\u0012galileo_satellites\u0018\u0010 \u0001(\r\u0012\u0015\n\rbark_freq_est\u0018\u0011 \u0001(\rB&\n\u001ffi.belectro.bbark.network.cloudH\u0001\u0088\u0001\0" };
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[] {}, assigner);
        internal_static_ArchiverTrackingTarget_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_ArchiverTrackingTarget_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ArchiverTrackingTarget_descriptor,
                new String[] { "TargetUuid", "PhoneNumber", "Data" });
        internal_static_ArchivedTrackingData_descriptor = getDescriptor().getMessageTypes().get(1);
        internal_static_ArchivedTrackingData_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_ArchivedTrackingData_descriptor,
                new String[] { "Timestamp", "Latitude", "Longitude", "Speed", "Heading", "Battery", "BarkFreq", "GpsSatellites", "GnssSatellites", "GsmSignalStrength", "Moving", "Message", "Distance", "MessageFrom", "ReceivedTimestamp", "GalileoSatellites", "BarkFreqEst" });
    }

    public interface ArchiverTrackingTargetOrBuilder extends
            MessageOrBuilder {

        boolean hasTargetUuid();
        String getTargetUuid();
        ByteString getTargetUuidBytes();

        boolean hasPhoneNumber();
        String getPhoneNumber();
        ByteString getPhoneNumberBytes();

        List<ArchivedTrackingData> getDataList();
        ArchivedTrackingData getData(int index);
        int getDataCount();
        List<? extends ArchivedTrackingDataOrBuilder> getDataOrBuilderList();
        ArchivedTrackingDataOrBuilder getDataOrBuilder(
                int index);
    }
    public interface ArchivedTrackingDataOrBuilder extends
            MessageOrBuilder {

        boolean hasTimestamp();
        int getTimestamp();

        boolean hasLatitude();
        float getLatitude();

        boolean hasLongitude();
        float getLongitude();

        boolean hasSpeed();
        float getSpeed();

        boolean hasHeading();
        int getHeading();

        boolean hasBattery();
        int getBattery();

        boolean hasBarkFreq();
        int getBarkFreq();

        boolean hasGpsSatellites();
        int getGpsSatellites();

        boolean hasGnssSatellites();
        int getGnssSatellites();

        boolean hasGsmSignalStrength();
        int getGsmSignalStrength();

        boolean hasMoving();
        boolean getMoving();

        boolean hasMessage();
        String getMessage();
        ByteString getMessageBytes();

        boolean hasDistance();
        float getDistance();

        boolean hasMessageFrom();
        String getMessageFrom();
        ByteString getMessageFromBytes();

        boolean hasReceivedTimestamp();
        long getReceivedTimestamp();

        boolean hasGalileoSatellites();
        int getGalileoSatellites();

        boolean hasBarkFreqEst();
        int getBarkFreqEst();
    }
    public static final class ArchiverTrackingTarget extends
            GeneratedMessageV3 implements ArchiverTrackingTargetOrBuilder {
        private static final long serialVersionUID = 0L;

        private int bitField0_;
        public static final int TARGET_UUID_FIELD_NUMBER = 1;
        private volatile Object targetUuid_ = "";
        public static final int PHONE_NUMBER_FIELD_NUMBER = 2;
        private volatile Object phoneNumber_ = "";
        public static final int DATA_FIELD_NUMBER = 10;
        private List<ArchivedTrackingData> data_;
        private byte memoizedIsInitialized = -1;

        // Private constructor
        private ArchiverTrackingTarget(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        private ArchiverTrackingTarget() {
            targetUuid_ = "";
            phoneNumber_ = "";
            data_ = Collections.emptyList();
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ArchiverTrackingTarget(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default:
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                        }
                        break;
                    case 10: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000001;
                        targetUuid_ = bs;
                        break;
                    }
                    case 18: {
                        ByteString bs = input.readBytes();
                        bitField0_ |= 0x00000002;
                        phoneNumber_ = bs;
                        break;
                    }
                    case 82:
                        if ((mutable_bitField0_ & 0x00000004) != 0x00000004) {
                            data_ = new ArrayList<>();
                            mutable_bitField0_ |= 0x00000004;
                        }
                        data_.add(input.readMessage(
                                ArchivedTrackingData.PARSER, extensionRegistry));
                        break;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
            } finally {
                if ((mutable_bitField0_ & 0x00000004) == 0x00000004) {
                    data_ = Collections.unmodifiableList(data_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return internal_static_ArchiverTrackingTarget_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return internal_static_ArchiverTrackingTarget_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(ArchiverTrackingTarget.class, ArchiverTrackingTarget.Builder.class);
        }
        @Override
        public boolean hasTargetUuid() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }
        @Override
        public String getTargetUuid() {
            Object ref = (targetUuid_);
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    targetUuid_ = s;
                }
                return s;
            }
        }
        @Override
        public ByteString getTargetUuidBytes() {
            Object ref = targetUuid_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                targetUuid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        @Override
        public boolean hasPhoneNumber() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }
        @Override
        public String getPhoneNumber() {
            Object ref = (phoneNumber_);
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    phoneNumber_ = s;
                }
                return s;
            }
        }
        @Override
        public ByteString getPhoneNumberBytes() {
            Object ref = phoneNumber_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                phoneNumber_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        @Override
        public List<ArchivedTrackingData> getDataList() {
            return data_;
        }
        @Override
        public List<? extends ArchivedTrackingDataOrBuilder> getDataOrBuilderList() {
            return data_;
        }
        @Override
        public int getDataCount() {
            return data_.size();
        }
        @Override
        public ArchivedTrackingData getData(int index) {
            return data_.get(index);
        }
        @Override
        public ArchivedTrackingDataOrBuilder getDataOrBuilder(
                int index) {
            return data_.get(index);
        }
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasTargetUuid()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasPhoneNumber()) {
                memoizedIsInitialized = 0;
                return false;
            }
            for (int i = 0; i < getDataCount(); i++) {
                if (!getData(i).isInitialized()) {
                    memoizedIsInitialized = 0;
                    return false;
                }
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                writeString(output, 1, targetUuid_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                writeString(output, 2, phoneNumber_);
            }
            for (int i = 0; i < data_.size(); i++) {
                output.writeMessage(10, data_.get(i));
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += computeStringSize(1, targetUuid_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += computeStringSize(2, phoneNumber_);
            }
            for (int i = 0; i < data_.size(); i++) {
                size += CodedOutputStream.computeMessageSize(10, data_.get(i));
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ArchiverTrackingTarget)) {
                return super.equals(obj);
            }
            ArchiverTrackingTarget other = (ArchiverTrackingTarget) obj;

            boolean result = true;
            result = result && (hasTargetUuid() == other.hasTargetUuid());
            if (hasTargetUuid()) {
                result = result && getTargetUuid()
                        .equals(other.getTargetUuid());
            }
            result = result && (hasPhoneNumber() == other.hasPhoneNumber());
            if (hasPhoneNumber()) {
                result = result && getPhoneNumber()
                        .equals(other.getPhoneNumber());
            }
            result = result && getDataList()
                    .equals(other.getDataList());
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptorForType().hashCode();
            if (hasTargetUuid()) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getTargetUuid().hashCode();
            }
            if (hasPhoneNumber()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + getPhoneNumber().hashCode();
            }
            if (getDataCount() > 0) {
                hash = (37 * hash) + 10;
                hash = (53 * hash) + getDataList().hashCode();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static ArchiverTrackingTarget parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ArchiverTrackingTarget parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ArchiverTrackingTarget parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ArchiverTrackingTarget parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ArchiverTrackingTarget parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static ArchiverTrackingTarget parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static ArchiverTrackingTarget parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static ArchiverTrackingTarget parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static ArchiverTrackingTarget parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static ArchiverTrackingTarget parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(ArchiverTrackingTarget prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            return new Builder(parent);
        }
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                ArchiverTrackingTargetOrBuilder {
            public static final Descriptors.Descriptor getDescriptor() {
                return internal_static_ArchiverTrackingTarget_descriptor;
            }

            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable() {
                return internal_static_ArchiverTrackingTarget_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(ArchiverTrackingTarget.class, Builder.class);
            }

            // Construct using Archive.ArchiverTrackingTarget.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (ArchiverTrackingTarget.alwaysUseFieldBuilders) {
                    getDataFieldBuilder();
                }
            }
            @Override
            public Builder clear() {
                super.clear();
                targetUuid_ = "";
                bitField0_ = (bitField0_ & ~0x00000001);
                phoneNumber_ = "";
                bitField0_ = (bitField0_ & ~0x00000002);
                if (dataBuilder_ == null) {
                    data_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                } else {
                    dataBuilder_.clear();
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType() {
                return ArchiverTrackingTarget.getDescriptor();
            }

            @Override
            public ArchiverTrackingTarget getDefaultInstanceForType() {
                return ArchiverTrackingTarget.getDefaultInstance();
            }

            @Override
            public ArchiverTrackingTarget build() {
                ArchiverTrackingTarget result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ArchiverTrackingTarget buildPartial() {
                ArchiverTrackingTarget result = new ArchiverTrackingTarget(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000001);
                }
                result.targetUuid_ = targetUuid_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000002);
                }
                result.phoneNumber_ = phoneNumber_;
                if (dataBuilder_ == null) {
                    if (((bitField0_ & 0x00000004) == 0x00000004)) {
                        data_ = Collections.unmodifiableList(data_);
                        bitField0_ = (bitField0_ & ~0x00000004);
                    }
                    result.data_ = data_;
                } else {
                    result.data_ = dataBuilder_.build();
                }
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof ArchiverTrackingTarget) {
                    return mergeFrom((ArchiverTrackingTarget)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ArchiverTrackingTarget other) {
                if (other == ArchiverTrackingTarget.getDefaultInstance()) return this;
                if (other.hasTargetUuid()) {
                    bitField0_ |= 0x00000001;
                    targetUuid_ = other.targetUuid_;
                    onChanged();
                }
                if (other.hasPhoneNumber()) {
                    bitField0_ |= 0x00000002;
                    phoneNumber_ = other.phoneNumber_;
                    onChanged();
                }
                if (dataBuilder_ == null) {
                    if (!other.data_.isEmpty()) {
                        if (data_.isEmpty()) {
                            data_ = other.data_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                        } else {
                            ensureDataIsMutable();
                            data_.addAll(other.data_);
                        }
                        onChanged();
                    }
                } else {
                    if (!other.data_.isEmpty()) {
                        if (dataBuilder_.isEmpty()) {
                            dataBuilder_.dispose();
                            dataBuilder_ = null;
                            data_ = other.data_;
                            bitField0_ = (bitField0_ & ~0x00000004);
                            dataBuilder_ =
                                    ArchiverTrackingTarget.alwaysUseFieldBuilders ?
                                            getDataFieldBuilder() : null;
                        } else {
                            dataBuilder_.addAllMessages(other.data_);
                        }
                    }
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!hasTargetUuid()) {
                    return false;
                }
                if (!hasPhoneNumber()) {
                    return false;
                }
                for (int i = 0; i < getDataCount(); i++) {
                    if (!getData(i).isInitialized()) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ArchiverTrackingTarget parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ArchiverTrackingTarget) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            private int bitField0_;
            private Object targetUuid_ = "";
            @Override
            public boolean hasTargetUuid() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }
            @Override
            public String getTargetUuid() {
                Object ref = targetUuid_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        targetUuid_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            @Override
            public ByteString getTargetUuidBytes() {
                Object ref = targetUuid_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    targetUuid_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setTargetUuid(
                    String value) {
                if (value == null) { throw new NullPointerException(); }
                bitField0_ |= 0x00000001;
                targetUuid_ = value;
                onChanged();
                return this;
            }

            public Builder clearTargetUuid() {
                bitField0_ = (bitField0_ & ~0x00000001);
                targetUuid_ = getDefaultInstance().getTargetUuid();
                onChanged();
                return this;
            }

            public Builder setTargetUuidBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                bitField0_ |= 0x00000001;
                targetUuid_ = value;
                onChanged();
                return this;
            }

            private Object phoneNumber_ = "";
            @Override
            public boolean hasPhoneNumber() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            @Override
            public String getPhoneNumber() {
                Object ref = phoneNumber_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        phoneNumber_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }
            @Override
            public ByteString getPhoneNumberBytes() {
                Object ref = phoneNumber_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    phoneNumber_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setPhoneNumber(
                    String value) {
                if (value == null) { throw new NullPointerException(); }
                bitField0_ |= 0x00000002;
                phoneNumber_ = value;
                onChanged();
                return this;
            }

            public Builder clearPhoneNumber() {
                bitField0_ = (bitField0_ & ~0x00000002);
                phoneNumber_ = getDefaultInstance().getPhoneNumber();
                onChanged();
                return this;
            }

            public Builder setPhoneNumberBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                bitField0_ |= 0x00000002;
                phoneNumber_ = value;
                onChanged();
                return this;
            }

            private List<ArchivedTrackingData> data_ =
                    Collections.emptyList();
            private void ensureDataIsMutable() {
                if (!((bitField0_ & 0x00000004) == 0x00000004)) {
                    data_ = new ArrayList<>(data_);
                    bitField0_ |= 0x00000004;
                }
            }

            private RepeatedFieldBuilderV3<
                    ArchivedTrackingData, ArchivedTrackingData.Builder, ArchivedTrackingDataOrBuilder> dataBuilder_;
            @Override
            public List<ArchivedTrackingData> getDataList() {
                if (dataBuilder_ == null) {
                    return Collections.unmodifiableList(data_);
                } else {
                    return dataBuilder_.getMessageList();
                }
            }
            @Override
            public int getDataCount() {
                if (dataBuilder_ == null) {
                    return data_.size();
                } else {
                    return dataBuilder_.getCount();
                }
            }
            @Override
            public ArchivedTrackingData getData(int index) {
                if (dataBuilder_ == null) {
                    return data_.get(index);
                } else {
                    return dataBuilder_.getMessage(index);
                }
            }

            public Builder setData(
                    int index, ArchivedTrackingData value) {
                if (dataBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDataIsMutable();
                    data_.set(index, value);
                    onChanged();
                } else {
                    dataBuilder_.setMessage(index, value);
                }
                return this;
            }

            public Builder setData(
                    int index, ArchivedTrackingData.Builder builderForValue) {
                if (dataBuilder_ == null) {
                    ensureDataIsMutable();
                    data_.set(index, builderForValue.build());
                    onChanged();
                } else {
                    dataBuilder_.setMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addData(ArchivedTrackingData value) {
                if (dataBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDataIsMutable();
                    data_.add(value);
                    onChanged();
                } else {
                    dataBuilder_.addMessage(value);
                }
                return this;
            }

            public Builder addData(
                    int index, ArchivedTrackingData value) {
                if (dataBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    ensureDataIsMutable();
                    data_.add(index, value);
                    onChanged();
                } else {
                    dataBuilder_.addMessage(index, value);
                }
                return this;
            }

            public Builder addData(
                    ArchivedTrackingData.Builder builderForValue) {
                if (dataBuilder_ == null) {
                    ensureDataIsMutable();
                    data_.add(builderForValue.build());
                    onChanged();
                } else {
                    dataBuilder_.addMessage(builderForValue.build());
                }
                return this;
            }

            public Builder addData(
                    int index, ArchivedTrackingData.Builder builderForValue) {
                if (dataBuilder_ == null) {
                    ensureDataIsMutable();
                    data_.add(index, builderForValue.build());
                    onChanged();
                } else {
                    dataBuilder_.addMessage(index, builderForValue.build());
                }
                return this;
            }

            public Builder addAllData(
                    Iterable<? extends ArchivedTrackingData> values) {
                if (dataBuilder_ == null) {
                    ensureDataIsMutable();
                    AbstractMessageLite.Builder.addAll(values, data_);
                    onChanged();
                } else {
                    dataBuilder_.addAllMessages(values);
                }
                return this;
            }

            public Builder clearData() {
                if (dataBuilder_ == null) {
                    data_ = Collections.emptyList();
                    bitField0_ = (bitField0_ & ~0x00000004);
                    onChanged();
                } else {
                    dataBuilder_.clear();
                }
                return this;
            }

            public Builder removeData(int index) {
                if (dataBuilder_ == null) {
                    ensureDataIsMutable();
                    data_.remove(index);
                    onChanged();
                } else {
                    dataBuilder_.remove(index);
                }
                return this;
            }

            public ArchivedTrackingData.Builder getDataBuilder(
                    int index) {
                return getDataFieldBuilder().getBuilder(index);
            }
            @Override
            public ArchivedTrackingDataOrBuilder getDataOrBuilder(
                    int index) {
                if (dataBuilder_ == null) {
                    return data_.get(index);
                } else {
                    return dataBuilder_.getMessageOrBuilder(index);
                }
            }
            @Override
            public List<? extends ArchivedTrackingDataOrBuilder>
            getDataOrBuilderList() {
                if (dataBuilder_ != null) {
                    return dataBuilder_.getMessageOrBuilderList();
                } else {
                    return Collections.unmodifiableList(data_);
                }
            }
            public ArchivedTrackingData.Builder addDataBuilder() {
                return getDataFieldBuilder().addBuilder(
                        ArchivedTrackingData.getDefaultInstance());
            }
            public ArchivedTrackingData.Builder addDataBuilder(
                    int index) {
                return getDataFieldBuilder().addBuilder(
                        index, ArchivedTrackingData.getDefaultInstance());
            }
            public List<ArchivedTrackingData.Builder>
            getDataBuilderList() {
                return getDataFieldBuilder().getBuilderList();
            }
            private RepeatedFieldBuilderV3<
                    ArchivedTrackingData, ArchivedTrackingData.Builder, ArchivedTrackingDataOrBuilder>
            getDataFieldBuilder() {
                if (dataBuilder_ == null) {
                    dataBuilder_ = new RepeatedFieldBuilderV3<>(
                            data_,
                            ((bitField0_ & 0x00000004) == 0x00000004),
                            getParentForChildren(),
                            isClean());
                    data_ = null;
                }
                return dataBuilder_;
            }
            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

        }

        private static final ArchiverTrackingTarget DEFAULT_INSTANCE = new ArchiverTrackingTarget();
        public static ArchiverTrackingTarget getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Deprecated public static final Parser<ArchiverTrackingTarget>
                PARSER = new AbstractParser<ArchiverTrackingTarget>() {
            @Override
            public ArchiverTrackingTarget parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ArchiverTrackingTarget(input, extensionRegistry);
            }
        };

        public static Parser<ArchiverTrackingTarget> parser() {
            return PARSER;
        }

        @Override
        public Parser<ArchiverTrackingTarget> getParserForType() {
            return PARSER;
        }

        @Override
        public ArchiverTrackingTarget getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }
    public static final class ArchivedTrackingData extends
            GeneratedMessageV3 implements ArchivedTrackingDataOrBuilder {
        private static final long serialVersionUID = 0L;

        private int bitField0_;
        public static final int TIMESTAMP_FIELD_NUMBER = 1;
        private int timestamp_ = 0;
        public static final int LATITUDE_FIELD_NUMBER = 2;
        private float latitude_ = 0F;
        public static final int LONGITUDE_FIELD_NUMBER = 3;
        private float longitude_ = 0F;
        public static final int SPEED_FIELD_NUMBER = 4;
        private float speed_ = 0F;
        public static final int HEADING_FIELD_NUMBER = 5;
        private int heading_ = 0;
        public static final int BATTERY_FIELD_NUMBER = 6;
        private int battery_ = 0;
        public static final int BARK_FREQ_FIELD_NUMBER = 7;
        private int barkFreq_ = 0;
        public static final int GPS_SATELLITES_FIELD_NUMBER = 8;
        private int gpsSatellites_ = 0;
        public static final int GNSS_SATELLITES_FIELD_NUMBER = 9;
        private int gnssSatellites_ = 0;
        public static final int GSM_SIGNAL_STRENGTH_FIELD_NUMBER = 10;
        private int gsmSignalStrength_ = 0;
        public static final int MOVING_FIELD_NUMBER = 11;
        private boolean moving_ = false;
        public static final int MESSAGE_FIELD_NUMBER = 12;
        private volatile Object message_ = "";
        public static final int DISTANCE_FIELD_NUMBER = 13;
        private float distance_ = 0F;
        public static final int MESSAGE_FROM_FIELD_NUMBER = 14;
        private volatile Object messageFrom_ = "";
        public static final int RECEIVED_TIMESTAMP_FIELD_NUMBER = 15;
        private long receivedTimestamp_ = 0L;
        public static final int GALILEO_SATELLITES_FIELD_NUMBER = 16;
        private int galileoSatellites_ = 0;
        public static final int BARK_FREQ_EST_FIELD_NUMBER = 17;
        private int barkFreqEst_ = 0;
        private byte memoizedIsInitialized = -1;

        // Private constructor
        private ArchivedTrackingData(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }
        private ArchivedTrackingData() {
            timestamp_ = 0;
            latitude_ = 0F;
            longitude_ = 0F;
            speed_ = 0F;
            heading_ = 0;
            battery_ = 0;
            barkFreq_ = 0;
            gpsSatellites_ = 0;
            gnssSatellites_ = 0;
            gsmSignalStrength_ = 0;
            moving_ = false;
            message_ = "";
            distance_ = 0F;
            messageFrom_ = "";
            receivedTimestamp_ = 0L;
            galileoSatellites_ = 0;
            barkFreqEst_ = 0;
        }

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ArchivedTrackingData(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            this();
            final UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    final int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            if (!parseUnknownField(
                                    input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        case 8: {
                            bitField0_ |= 0x00000001;
                            timestamp_ = input.readUInt32();
                            break;
                        }
                        case 21: {
                            bitField0_ |= 0x00000002;
                            latitude_ = input.readFloat();
                            break;
                        }
                        case 29: {
                            bitField0_ |= 0x00000004;
                            longitude_ = input.readFloat();
                            break;
                        }
                        case 37: {
                            bitField0_ |= 0x00000008;
                            speed_ = input.readFloat();
                            break;
                        }
                        case 40: {
                            bitField0_ |= 0x00000010;
                            heading_ = input.readUInt32();
                            break;
                        }
                        case 48: {
                            bitField0_ |= 0x00000020;
                            battery_ = input.readUInt32();
                            break;
                        }
                        case 56: {
                            bitField0_ |= 0x00000040;
                            barkFreq_ = input.readUInt32();
                            break;
                        }
                        case 64: {
                            bitField0_ |= 0x00000080;
                            gpsSatellites_ = input.readUInt32();
                            break;
                        }
                        case 72: {
                            bitField0_ |= 0x00000100;
                            gnssSatellites_ = input.readUInt32();
                            break;
                        }
                        case 80: {
                            bitField0_ |= 0x00000200;
                            gsmSignalStrength_ = input.readUInt32();
                            break;
                        }
                        case 88: {
                            bitField0_ |= 0x00000400;
                            moving_ = input.readBool();
                            break;
                        }
                        case 98: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00000800;
                            message_ = bs;
                            break;
                        }
                        case 109: {
                            bitField0_ |= 0x00001000;
                            distance_ = input.readFloat();
                            break;
                        }
                        case 114: {
                            ByteString bs = input.readBytes();
                            bitField0_ |= 0x00002000;
                            messageFrom_ = bs;
                            break;
                        }
                        case 120: {
                            bitField0_ |= 0x00004000;
                            receivedTimestamp_ = input.readUInt64();
                            break;
                        }
                        case 128: {
                            bitField0_ |= 0x00008000;
                            galileoSatellites_ = input.readUInt32();
                            break;
                        }
                        case 136: {
                            bitField0_ |= 0x00010000;
                            barkFreqEst_ = input.readUInt32();
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw new InvalidProtocolBufferException(
                        e).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }
        public static final Descriptors.Descriptor
        getDescriptor() {
            return internal_static_ArchivedTrackingData_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return internal_static_ArchivedTrackingData_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(ArchivedTrackingData.class, ArchivedTrackingData.Builder.class);
        }

        @Override
        public boolean hasTimestamp() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        @Override
        public int getTimestamp() {
            return timestamp_;
        }

        @Override
        public boolean hasLatitude() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        @Override
        public float getLatitude() {
            return latitude_;
        }

        @Override
        public boolean hasLongitude() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        @Override
        public float getLongitude() {
            return longitude_;
        }

        @Override
        public boolean hasSpeed() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        @Override
        public float getSpeed() {
            return speed_;
        }

        @Override
        public boolean hasHeading() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        @Override
        public int getHeading() {
            return heading_;
        }

        @Override
        public boolean hasBattery() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        @Override
        public int getBattery() {
            return battery_;
        }

        @Override
        public boolean hasBarkFreq() {
            return ((bitField0_ & 0x00000040) == 0x00000040);
        }

        @Override
        public int getBarkFreq() {
            return barkFreq_;
        }

        @Override
        public boolean hasGpsSatellites() {
            return ((bitField0_ & 0x00000080) == 0x00000080);
        }

        @Override
        public int getGpsSatellites() {
            return gpsSatellites_;
        }

        @Override
        public boolean hasGnssSatellites() {
            return ((bitField0_ & 0x00000100) == 0x00000100);
        }

        @Override
        public int getGnssSatellites() {
            return gnssSatellites_;
        }

        @Override
        public boolean hasGsmSignalStrength() {
            return ((bitField0_ & 0x00000200) == 0x00000200);
        }

        @Override
        public int getGsmSignalStrength() {
            return gsmSignalStrength_;
        }

        @Override
        public boolean hasMoving() {
            return ((bitField0_ & 0x00000400) == 0x00000400);
        }

        @Override
        public boolean getMoving() {
            return moving_;
        }

        @Override
        public boolean hasMessage() {
            return ((bitField0_ & 0x00000800) == 0x00000800);
        }

        @Override
        public String getMessage() {
            Object ref = message_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    message_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getMessageBytes() {
            Object ref = message_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                message_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public boolean hasDistance() {
            return ((bitField0_ & 0x00001000) == 0x00001000);
        }

        @Override
        public float getDistance() {
            return distance_;
        }

        @Override
        public boolean hasMessageFrom() {
            return ((bitField0_ & 0x00002000) == 0x00002000);
        }

        @Override
        public String getMessageFrom() {
            Object ref = messageFrom_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    messageFrom_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getMessageFromBytes() {
            Object ref = messageFrom_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                messageFrom_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        @Override
        public boolean hasReceivedTimestamp() {
            return ((bitField0_ & 0x00004000) == 0x00004000);
        }

        @Override
        public long getReceivedTimestamp() {
            return receivedTimestamp_;
        }

        @Override
        public boolean hasGalileoSatellites() {
            return ((bitField0_ & 0x00008000) == 0x00008000);
        }

        @Override
        public int getGalileoSatellites() {
            return galileoSatellites_;
        }

        @Override
        public boolean hasBarkFreqEst() {
            return ((bitField0_ & 0x00010000) == 0x00010000);
        }

        @Override
        public int getBarkFreqEst() {
            return barkFreqEst_;
        }

        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            if (!hasTimestamp()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasLatitude()) {
                memoizedIsInitialized = 0;
                return false;
            }
            if (!hasLongitude()) {
                memoizedIsInitialized = 0;
                return false;
            }
            memoizedIsInitialized = 1;
            return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeUInt32(1, timestamp_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeFloat(2, latitude_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeFloat(3, longitude_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeFloat(4, speed_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeUInt32(5, heading_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeUInt32(6, battery_);
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                output.writeUInt32(7, barkFreq_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                output.writeUInt32(8, gpsSatellites_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                output.writeUInt32(9, gnssSatellites_);
            }
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                output.writeUInt32(10, gsmSignalStrength_);
            }
            if (((bitField0_ & 0x00000400) == 0x00000400)) {
                output.writeBool(11, moving_);
            }
            if (((bitField0_ & 0x00000800) == 0x00000800)) {
                writeString(output, 12, message_);
            }
            if (((bitField0_ & 0x00001000) == 0x00001000)) {
                output.writeFloat(13, distance_);
            }
            if (((bitField0_ & 0x00002000) == 0x00002000)) {
                writeString(output, 14, messageFrom_);
            }
            if (((bitField0_ & 0x00004000) == 0x00004000)) {
                output.writeUInt64(15, receivedTimestamp_);
            }
            if (((bitField0_ & 0x00008000) == 0x00008000)) {
                output.writeUInt32(16, galileoSatellites_);
            }
            if (((bitField0_ & 0x00010000) == 0x00010000)) {
                output.writeUInt32(17, barkFreqEst_);
            }
            unknownFields.writeTo(output);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += CodedOutputStream
                        .computeUInt32Size(1, timestamp_);
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += CodedOutputStream
                        .computeFloatSize(2, latitude_);
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += CodedOutputStream
                        .computeFloatSize(3, longitude_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += CodedOutputStream
                        .computeFloatSize(4, speed_);
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += CodedOutputStream
                        .computeUInt32Size(5, heading_);
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += CodedOutputStream
                        .computeUInt32Size(6, battery_);
            }
            if (((bitField0_ & 0x00000040) == 0x00000040)) {
                size += CodedOutputStream
                        .computeUInt32Size(7, barkFreq_);
            }
            if (((bitField0_ & 0x00000080) == 0x00000080)) {
                size += CodedOutputStream
                        .computeUInt32Size(8, gpsSatellites_);
            }
            if (((bitField0_ & 0x00000100) == 0x00000100)) {
                size += CodedOutputStream
                        .computeUInt32Size(9, gnssSatellites_);
            }
            if (((bitField0_ & 0x00000200) == 0x00000200)) {
                size += CodedOutputStream
                        .computeUInt32Size(10, gsmSignalStrength_);
            }
            if (((bitField0_ & 0x00000400) == 0x00000400)) {
                size += CodedOutputStream
                        .computeBoolSize(11, moving_);
            }
            if (((bitField0_ & 0x00000800) == 0x00000800)) {
                size += computeStringSize(12, message_);
            }
            if (((bitField0_ & 0x00001000) == 0x00001000)) {
                size += CodedOutputStream
                        .computeFloatSize(13, distance_);
            }
            if (((bitField0_ & 0x00002000) == 0x00002000)) {
                size += computeStringSize(14, messageFrom_);
            }
            if (((bitField0_ & 0x00004000) == 0x00004000)) {
                size += CodedOutputStream
                        .computeUInt64Size(15, receivedTimestamp_);
            }
            if (((bitField0_ & 0x00008000) == 0x00008000)) {
                size += CodedOutputStream
                        .computeUInt32Size(16, galileoSatellites_);
            }
            if (((bitField0_ & 0x00010000) == 0x00010000)) {
                size += CodedOutputStream
                        .computeUInt32Size(17, barkFreqEst_);
            }
            size += unknownFields.getSerializedSize();
            memoizedSize = size;
            return size;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ArchivedTrackingData)) {
                return super.equals(obj);
            }
            ArchivedTrackingData other = (ArchivedTrackingData) obj;

            boolean result = true;
            result = result && (hasTimestamp() == other.hasTimestamp());
            if (hasTimestamp()) {
                result = result && (getTimestamp()
                        == other.getTimestamp());
            }
            result = result && (hasLatitude() == other.hasLatitude());
            if (hasLatitude()) {
                result = result && (Float.floatToIntBits(getLatitude())
                        == Float.floatToIntBits(
                        other.getLatitude()));
            }
            result = result && (hasLongitude() == other.hasLongitude());
            if (hasLongitude()) {
                result = result && (Float.floatToIntBits(getLongitude())
                        == Float.floatToIntBits(
                        other.getLongitude()));
            }
            result = result && (hasSpeed() == other.hasSpeed());
            if (hasSpeed()) {
                result = result && (Float.floatToIntBits(getSpeed())
                        == Float.floatToIntBits(
                        other.getSpeed()));
            }
            result = result && (hasHeading() == other.hasHeading());
            if (hasHeading()) {
                result = result && (getHeading()
                        == other.getHeading());
            }
            result = result && (hasBattery() == other.hasBattery());
            if (hasBattery()) {
                result = result && (getBattery()
                        == other.getBattery());
            }
            result = result && (hasBarkFreq() == other.hasBarkFreq());
            if (hasBarkFreq()) {
                result = result && (getBarkFreq()
                        == other.getBarkFreq());
            }
            result = result && (hasGpsSatellites() == other.hasGpsSatellites());
            if (hasGpsSatellites()) {
                result = result && (getGpsSatellites()
                        == other.getGpsSatellites());
            }
            result = result && (hasGnssSatellites() == other.hasGnssSatellites());
            if (hasGnssSatellites()) {
                result = result && (getGnssSatellites()
                        == other.getGnssSatellites());
            }
            result = result && (hasGsmSignalStrength() == other.hasGsmSignalStrength());
            if (hasGsmSignalStrength()) {
                result = result && (getGsmSignalStrength()
                        == other.getGsmSignalStrength());
            }
            result = result && (hasMoving() == other.hasMoving());
            if (hasMoving()) {
                result = result && (getMoving()
                        == other.getMoving());
            }
            result = result && (hasMessage() == other.hasMessage());
            if (hasMessage()) {
                result = result && getMessage()
                        .equals(other.getMessage());
            }
            result = result && (hasDistance() == other.hasDistance());
            if (hasDistance()) {
                result = result && (Float.floatToIntBits(getDistance())
                        == Float.floatToIntBits(
                        other.getDistance()));
            }
            result = result && (hasMessageFrom() == other.hasMessageFrom());
            if (hasMessageFrom()) {
                result = result && getMessageFrom()
                        .equals(other.getMessageFrom());
            }
            result = result && (hasReceivedTimestamp() == other.hasReceivedTimestamp());
            if (hasReceivedTimestamp()) {
                result = result && (getReceivedTimestamp()
                        == other.getReceivedTimestamp());
            }
            result = result && (hasGalileoSatellites() == other.hasGalileoSatellites());
            if (hasGalileoSatellites()) {
                result = result && (getGalileoSatellites()
                        == other.getGalileoSatellites());
            }
            result = result && (hasBarkFreqEst() == other.hasBarkFreqEst());
            if (hasBarkFreqEst()) {
                result = result && (getBarkFreqEst()
                        == other.getBarkFreqEst());
            }
            result = result && unknownFields.equals(other.unknownFields);
            return result;
        }

        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptorForType().hashCode();
            if (hasTimestamp()) {
                hash = (37 * hash) + 1;
                hash = (53 * hash) + getTimestamp();
            }
            if (hasLatitude()) {
                hash = (37 * hash) + 2;
                hash = (53 * hash) + Float.floatToIntBits(
                        getLatitude());
            }
            if (hasLongitude()) {
                hash = (37 * hash) + 3;
                hash = (53 * hash) + Float.floatToIntBits(
                        getLongitude());
            }
            if (hasSpeed()) {
                hash = (37 * hash) + 4;
                hash = (53 * hash) + Float.floatToIntBits(
                        getSpeed());
            }
            if (hasHeading()) {
                hash = (37 * hash) + 5;
                hash = (53 * hash) + getHeading();
            }
            if (hasBattery()) {
                hash = (37 * hash) + 6;
                hash = (53 * hash) + getBattery();
            }
            if (hasBarkFreq()) {
                hash = (37 * hash) + 7;
                hash = (53 * hash) + getBarkFreq();
            }
            if (hasGpsSatellites()) {
                hash = (37 * hash) + 8;
                hash = (53 * hash) + getGpsSatellites();
            }
            if (hasGnssSatellites()) {
                hash = (37 * hash) + 9;
                hash = (53 * hash) + getGnssSatellites();
            }
            if (hasGsmSignalStrength()) {
                hash = (37 * hash) + 10;
                hash = (53 * hash) + getGsmSignalStrength();
            }
            if (hasMoving()) {
                hash = (37 * hash) + 11;
                hash = (53 * hash) + Internal.hashBoolean(
                        getMoving());
            }
            if (hasMessage()) {
                hash = (37 * hash) + 12;
                hash = (53 * hash) + getMessage().hashCode();
            }
            if (hasDistance()) {
                hash = (37 * hash) + 13;
                hash = (53 * hash) + Float.floatToIntBits(
                        getDistance());
            }
            if (hasMessageFrom()) {
                hash = (37 * hash) + 14;
                hash = (53 * hash) + getMessageFrom().hashCode();
            }
            if (hasReceivedTimestamp()) {
                hash = (37 * hash) + 15;
                hash = (53 * hash) + Internal.hashLong(
                        getReceivedTimestamp());
            }
            if (hasGalileoSatellites()) {
                hash = (37 * hash) + 16;
                hash = (53 * hash) + getGalileoSatellites();
            }
            if (hasBarkFreqEst()) {
                hash = (37 * hash) + 17;
                hash = (53 * hash) + getBarkFreqEst();
            }
            hash = (29 * hash) + unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static ArchivedTrackingData parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ArchivedTrackingData parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ArchivedTrackingData parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static ArchivedTrackingData parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ArchivedTrackingData parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static ArchivedTrackingData parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static ArchivedTrackingData parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }
        public static ArchivedTrackingData parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static ArchivedTrackingData parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }
        public static ArchivedTrackingData parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(ArchivedTrackingData prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            return new Builder(parent);
        }
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                ArchivedTrackingDataOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return internal_static_ArchivedTrackingData_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return internal_static_ArchivedTrackingData_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(ArchivedTrackingData.class, Builder.class);
            }

            // Construct using Archive.ArchivedTrackingData.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            private void maybeForceBuilderInitialization() {
                if (ArchivedTrackingData.alwaysUseFieldBuilders) {
                }
            }
            @Override
            public Builder clear() {
                super.clear();
                timestamp_ = 0;
                bitField0_ = (bitField0_ & ~0x00000001);
                latitude_ = 0F;
                bitField0_ = (bitField0_ & ~0x00000002);
                longitude_ = 0F;
                bitField0_ = (bitField0_ & ~0x00000004);
                speed_ = 0F;
                bitField0_ = (bitField0_ & ~0x00000008);
                heading_ = 0;
                bitField0_ = (bitField0_ & ~0x00000010);
                battery_ = 0;
                bitField0_ = (bitField0_ & ~0x00000020);
                barkFreq_ = 0;
                bitField0_ = (bitField0_ & ~0x00000040);
                gpsSatellites_ = 0;
                bitField0_ = (bitField0_ & ~0x00000080);
                gnssSatellites_ = 0;
                bitField0_ = (bitField0_ & ~0x00000100);
                gsmSignalStrength_ = 0;
                bitField0_ = (bitField0_ & ~0x00000200);
                moving_ = false;
                bitField0_ = (bitField0_ & ~0x00000400);
                message_ = "";
                bitField0_ = (bitField0_ & ~0x00000800);
                distance_ = 0F;
                bitField0_ = (bitField0_ & ~0x00001000);
                messageFrom_ = "";
                bitField0_ = (bitField0_ & ~0x00002000);
                receivedTimestamp_ = 0L;
                bitField0_ = (bitField0_ & ~0x00004000);
                galileoSatellites_ = 0;
                bitField0_ = (bitField0_ & ~0x00008000);
                barkFreqEst_ = 0;
                bitField0_ = (bitField0_ & ~0x00010000);
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return ArchivedTrackingData.getDescriptor();
            }

            @Override
            public ArchivedTrackingData getDefaultInstanceForType() {
                return ArchivedTrackingData.getDefaultInstance();
            }

            @Override
            public ArchivedTrackingData build() {
                ArchivedTrackingData result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public ArchivedTrackingData buildPartial() {
                ArchivedTrackingData result = new ArchivedTrackingData(this);
                int from_bitField0_ = bitField0_;
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000001);
                }
                result.timestamp_ = timestamp_;
                if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000002);
                }
                result.latitude_ = latitude_;
                if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000004);
                }
                result.longitude_ = longitude_;
                if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000008);
                }
                result.speed_ = speed_;
                if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000010);
                }
                result.heading_ = heading_;
                if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000020);
                }
                result.battery_ = battery_;
                if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000040);
                }
                result.barkFreq_ = barkFreq_;
                if (((from_bitField0_ & 0x00000080) == 0x00000080)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000080);
                }
                result.gpsSatellites_ = gpsSatellites_;
                if (((from_bitField0_ & 0x00000100) == 0x00000100)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000100);
                }
                result.gnssSatellites_ = gnssSatellites_;
                if (((from_bitField0_ & 0x00000200) == 0x00000200)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000200);
                }
                result.gsmSignalStrength_ = gsmSignalStrength_;
                if (((from_bitField0_ & 0x00000400) == 0x00000400)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000400);
                }
                result.moving_ = moving_;
                if (((from_bitField0_ & 0x00000800) == 0x00000800)) {
                    to_bitField0_ = (to_bitField0_ | 0x00000800);
                }
                result.message_ = message_;
                if (((from_bitField0_ & 0x00001000) == 0x00001000)) {
                    to_bitField0_ = (to_bitField0_ | 0x00001000);
                }
                result.distance_ = distance_;
                if (((from_bitField0_ & 0x00002000) == 0x00002000)) {
                    to_bitField0_ = (to_bitField0_ | 0x00002000);
                }
                result.messageFrom_ = messageFrom_;
                if (((from_bitField0_ & 0x00004000) == 0x00004000)) {
                    to_bitField0_ = (to_bitField0_ | 0x00004000);
                }
                result.receivedTimestamp_ = receivedTimestamp_;
                if (((from_bitField0_ & 0x00008000) == 0x00008000)) {
                    to_bitField0_ = (to_bitField0_ | 0x00008000);
                }
                result.galileoSatellites_ = galileoSatellites_;
                if (((from_bitField0_ & 0x00010000) == 0x00010000)) {
                    to_bitField0_ = (to_bitField0_ | 0x00010000);
                }
                result.barkFreqEst_ = barkFreqEst_;
                result.bitField0_ = to_bitField0_;
                onBuilt();
                return result;
            }

            @Override
            public Builder clone() {
                return super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof ArchivedTrackingData) {
                    return mergeFrom((ArchivedTrackingData)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public Builder mergeFrom(ArchivedTrackingData other) {
                if (other == ArchivedTrackingData.getDefaultInstance()) return this;
                if (other.hasTimestamp()) {
                    setTimestamp(other.getTimestamp());
                }
                if (other.hasLatitude()) {
                    setLatitude(other.getLatitude());
                }
                if (other.hasLongitude()) {
                    setLongitude(other.getLongitude());
                }
                if (other.hasSpeed()) {
                    setSpeed(other.getSpeed());
                }
                if (other.hasHeading()) {
                    setHeading(other.getHeading());
                }
                if (other.hasBattery()) {
                    setBattery(other.getBattery());
                }
                if (other.hasBarkFreq()) {
                    setBarkFreq(other.getBarkFreq());
                }
                if (other.hasGpsSatellites()) {
                    setGpsSatellites(other.getGpsSatellites());
                }
                if (other.hasGnssSatellites()) {
                    setGnssSatellites(other.getGnssSatellites());
                }
                if (other.hasGsmSignalStrength()) {
                    setGsmSignalStrength(other.getGsmSignalStrength());
                }
                if (other.hasMoving()) {
                    setMoving(other.getMoving());
                }
                if (other.hasMessage()) {
                    bitField0_ |= 0x00000800;
                    message_ = other.message_;
                    onChanged();
                }
                if (other.hasDistance()) {
                    setDistance(other.getDistance());
                }
                if (other.hasMessageFrom()) {
                    bitField0_ |= 0x00002000;
                    messageFrom_ = other.messageFrom_;
                    onChanged();
                }
                if (other.hasReceivedTimestamp()) {
                    setReceivedTimestamp(other.getReceivedTimestamp());
                }
                if (other.hasGalileoSatellites()) {
                    setGalileoSatellites(other.getGalileoSatellites());
                }
                if (other.hasBarkFreqEst()) {
                    setBarkFreqEst(other.getBarkFreqEst());
                }
                this.mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                if (!hasTimestamp()) {
                    return false;
                }
                if (!hasLatitude()) {
                    return false;
                }
                if (!hasLongitude()) {
                    return false;
                }
                return true;
            }

            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                ArchivedTrackingData parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ArchivedTrackingData) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }
            private int bitField0_;
            private int timestamp_ ;
            @Override
            public boolean hasTimestamp() {
                return ((bitField0_ & 0x00000001) == 0x00000001);
            }

            @Override
            public int getTimestamp() {
                return timestamp_;
            }

            public Builder setTimestamp(int value) {
                bitField0_ |= 0x00000001;
                timestamp_ = value;
                onChanged();
                return this;
            }

            public Builder clearTimestamp() {
                bitField0_ = (bitField0_ & ~0x00000001);
                timestamp_ = 0;
                onChanged();
                return this;
            }

            private float latitude_;
            @Override
            public boolean hasLatitude() {
                return ((bitField0_ & 0x00000002) == 0x00000002);
            }
            @Override
            public float getLatitude() {
                return latitude_;
            }

            public Builder setLatitude(float value) {
                bitField0_ |= 0x00000002;
                latitude_ = value;
                onChanged();
                return this;
            }

            public Builder clearLatitude() {
                bitField0_ = (bitField0_ & ~0x00000002);
                latitude_ = 0F;
                onChanged();
                return this;
            }

            private float longitude_ ;
            @Override
            public boolean hasLongitude() {
                return ((bitField0_ & 0x00000004) == 0x00000004);
            }

            @Override
            public float getLongitude() {
                return longitude_;
            }

            public Builder setLongitude(float value) {
                bitField0_ |= 0x00000004;
                longitude_ = value;
                onChanged();
                return this;
            }

            public Builder clearLongitude() {
                bitField0_ = (bitField0_ & ~0x00000004);
                longitude_ = 0F;
                onChanged();
                return this;
            }

            private float speed_ ;
            @Override
            public boolean hasSpeed() {
                return ((bitField0_ & 0x00000008) == 0x00000008);
            }


            @Override
            public float getSpeed() {
                return speed_;
            }

            public Builder setSpeed(float value) {
                bitField0_ |= 0x00000008;
                speed_ = value;
                onChanged();
                return this;
            }

            public Builder clearSpeed() {
                bitField0_ = (bitField0_ & ~0x00000008);
                speed_ = 0F;
                onChanged();
                return this;
            }

            private int heading_ ;
            @Override
            public boolean hasHeading() {
                return ((bitField0_ & 0x00000010) == 0x00000010);
            }


            @Override
            public int getHeading() {
                return heading_;
            }

            public Builder setHeading(int value) {
                bitField0_ |= 0x00000010;
                heading_ = value;
                onChanged();
                return this;
            }

            public Builder clearHeading() {
                bitField0_ = (bitField0_ & ~0x00000010);
                heading_ = 0;
                onChanged();
                return this;
            }

            private int battery_ ;
            @Override
            public boolean hasBattery() {
                return ((bitField0_ & 0x00000020) == 0x00000020);
            }


            @Override
            public int getBattery() {
                return battery_;
            }

            public Builder setBattery(int value) {
                bitField0_ |= 0x00000020;
                battery_ = value;
                onChanged();
                return this;
            }

            public Builder clearBattery() {
                bitField0_ = (bitField0_ & ~0x00000020);
                battery_ = 0;
                onChanged();
                return this;
            }

            private int barkFreq_ ;
            @Override
            public boolean hasBarkFreq() {
                return ((bitField0_ & 0x00000040) == 0x00000040);
            }


            @Override
            public int getBarkFreq() {
                return barkFreq_;
            }

            public Builder setBarkFreq(int value) {
                bitField0_ |= 0x00000040;
                barkFreq_ = value;
                onChanged();
                return this;
            }

            public Builder clearBarkFreq() {
                bitField0_ = (bitField0_ & ~0x00000040);
                barkFreq_ = 0;
                onChanged();
                return this;
            }

            private int gpsSatellites_ ;
            @Override
            public boolean hasGpsSatellites() {
                return ((bitField0_ & 0x00000080) == 0x00000080);
            }


            @Override
            public int getGpsSatellites() {
                return gpsSatellites_;
            }

            public Builder setGpsSatellites(int value) {
                bitField0_ |= 0x00000080;
                gpsSatellites_ = value;
                onChanged();
                return this;
            }

            public Builder clearGpsSatellites() {
                bitField0_ = (bitField0_ & ~0x00000080);
                gpsSatellites_ = 0;
                onChanged();
                return this;
            }

            private int gnssSatellites_ ;
            @Override
            public boolean hasGnssSatellites() {
                return ((bitField0_ & 0x00000100) == 0x00000100);
            }


            @Override
            public int getGnssSatellites() {
                return gnssSatellites_;
            }

            public Builder setGnssSatellites(int value) {
                bitField0_ |= 0x00000100;
                gnssSatellites_ = value;
                onChanged();
                return this;
            }

            public Builder clearGnssSatellites() {
                bitField0_ = (bitField0_ & ~0x00000100);
                gnssSatellites_ = 0;
                onChanged();
                return this;
            }

            private int gsmSignalStrength_ ;
            @Override
            public boolean hasGsmSignalStrength() {
                return ((bitField0_ & 0x00000200) == 0x00000200);
            }


            @Override
            public int getGsmSignalStrength() {
                return gsmSignalStrength_;
            }

            public Builder setGsmSignalStrength(int value) {
                bitField0_ |= 0x00000200;
                gsmSignalStrength_ = value;
                onChanged();
                return this;
            }

            public Builder clearGsmSignalStrength() {
                bitField0_ = (bitField0_ & ~0x00000200);
                gsmSignalStrength_ = 0;
                onChanged();
                return this;
            }

            private boolean moving_ ;
            @Override
            public boolean hasMoving() {
                return ((bitField0_ & 0x00000400) == 0x00000400);
            }

            @Override
            public boolean getMoving() {
                return moving_;
            }

            public Builder setMoving(boolean value) {
                bitField0_ |= 0x00000400;
                moving_ = value;
                onChanged();
                return this;
            }

            public Builder clearMoving() {
                bitField0_ = (bitField0_ & ~0x00000400);
                moving_ = false;
                onChanged();
                return this;
            }

            private Object message_ = "";
            @Override
            public boolean hasMessage() {
                return ((bitField0_ & 0x00000800) == 0x00000800);
            }

            @Override
            public String getMessage() {
                Object ref = message_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        message_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getMessageBytes() {
                Object ref = message_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    message_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }


            public Builder setMessage(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000800;
                message_ = value;
                onChanged();
                return this;
            }

            public Builder clearMessage() {
                bitField0_ = (bitField0_ & ~0x00000800);
                message_ = getDefaultInstance().getMessage();
                onChanged();
                return this;
            }

            public Builder setMessageBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000800;
                message_ = value;
                onChanged();
                return this;
            }

            private float distance_ ;
            @Override
            public boolean hasDistance() {
                return ((bitField0_ & 0x00001000) == 0x00001000);
            }

            @Override
            public float getDistance() {
                return distance_;
            }

            public Builder setDistance(float value) {
                bitField0_ |= 0x00001000;
                distance_ = value;
                onChanged();
                return this;
            }

            public Builder clearDistance() {
                bitField0_ = (bitField0_ & ~0x00001000);
                distance_ = 0F;
                onChanged();
                return this;
            }

            private Object messageFrom_ = "";
            @Override
            public boolean hasMessageFrom() {
                return ((bitField0_ & 0x00002000) == 0x00002000);
            }

            @Override
            public String getMessageFrom() {
                Object ref = messageFrom_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    if (bs.isValidUtf8()) {
                        messageFrom_ = s;
                    }
                    return s;
                } else {
                    return (String) ref;
                }
            }

            @Override
            public ByteString getMessageFromBytes() {
                Object ref = messageFrom_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    messageFrom_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setMessageFrom(
                    String value) {
                if (value == null) { throw new NullPointerException(); }
                bitField0_ |= 0x00002000;
                messageFrom_ = value;
                onChanged();
                return this;
            }

            public Builder clearMessageFrom() {
                bitField0_ = (bitField0_ & ~0x00002000);
                messageFrom_ = getDefaultInstance().getMessageFrom();
                onChanged();
                return this;
            }

            public Builder setMessageFromBytes(
                    ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                bitField0_ |= 0x00002000;
                messageFrom_ = value;
                onChanged();
                return this;
            }

            private long receivedTimestamp_ ;
            @Override
            public boolean hasReceivedTimestamp() {
                return ((bitField0_ & 0x00004000) == 0x00004000);
            }


            @Override
            public long getReceivedTimestamp() {
                return receivedTimestamp_;
            }


            public Builder setReceivedTimestamp(long value) {

                bitField0_ |= 0x00004000;
                receivedTimestamp_ = value;
                onChanged();
                return this;
            }

            public Builder clearReceivedTimestamp() {
                bitField0_ = (bitField0_ & ~0x00004000);
                receivedTimestamp_ = 0L;
                onChanged();
                return this;
            }

            private int galileoSatellites_ ;
            @Override
            public boolean hasGalileoSatellites() {
                return ((bitField0_ & 0x00008000) == 0x00008000);
            }


            @Override
            public int getGalileoSatellites() {
                return galileoSatellites_;
            }

            public Builder setGalileoSatellites(int value) {
                bitField0_ |= 0x00008000;
                galileoSatellites_ = value;
                onChanged();
                return this;
            }

            public Builder clearGalileoSatellites() {
                bitField0_ = (bitField0_ & ~0x00008000);
                galileoSatellites_ = 0;
                onChanged();
                return this;
            }

            private int barkFreqEst_ ;
            @Override
            public boolean hasBarkFreqEst() {
                return ((bitField0_ & 0x00010000) == 0x00010000);
            }


            @Override
            public int getBarkFreqEst() {
                return barkFreqEst_;
            }

            public Builder setBarkFreqEst(int value) {
                bitField0_ |= 0x00010000;
                barkFreqEst_ = value;
                onChanged();
                return this;
            }

            public Builder clearBarkFreqEst() {
                bitField0_ = (bitField0_ & ~0x00010000);
                barkFreqEst_ = 0;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }

        }

        private static final ArchivedTrackingData DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new ArchivedTrackingData();
        }

        public static ArchivedTrackingData getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        @Deprecated public static final Parser<ArchivedTrackingData>
                PARSER = new AbstractParser<ArchivedTrackingData>() {
            @Override
            public ArchivedTrackingData parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                return new ArchivedTrackingData(input, extensionRegistry);
            }
        };

        public static Parser<ArchivedTrackingData> parser() {
            return PARSER;
        }

        @Override
        public Parser<ArchivedTrackingData> getParserForType() {
            return PARSER;
        }

        @Override
        public ArchivedTrackingData getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

    }
}
