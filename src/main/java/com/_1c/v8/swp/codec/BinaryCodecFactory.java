package com._1c.v8.swp.codec;

import com._1c.v8.swp.internal.codec.BinaryCodecV1_0;
import com._1c.v8.swp.internal.codec.Constants;

public final class BinaryCodecFactory implements IServiceWireCodecFactory {

    @Override
    public short getDefaultVersion() {
        // The only version createCodec accepts, so the default must stay in step with that switch.
        return Constants.VERSION_1_0;
    }

    @Override
    public IServiceWireCodec createCodec() {
        // Same codec as createCodec(Constants.VERSION_1_0).
        return new BinaryCodecV1_0();
    }

    @Override
    public IServiceWireCodec createCodec(short version) throws ServiceWireCodecException {
        switch (version) {
        case Constants.VERSION_1_0:
            return new BinaryCodecV1_0();
        default:
            // Any other version is rejected rather than falling back to the default.
            throw new ServiceWireCodecException("Unsupported codec version");
        }
    }

}
