/*
 * JNI backend of ConverterBackendNative: extracts the audio stream of a video
 * file and re-encodes it to MP3 (decode -> swresample -> fifo -> LAME -> mp3 muxer).
 *
 * Return codes: 0 ok, -1 open input, -2 stream info, -3 open decoder,
 * -4 output format, -5 open encoder, -6 output stream, -7 open output file,
 * -8 no decoder, -9 no audio stream, -10 no MP3 encoder, -11 allocation,
 * -12 write error, -13 encode error, -14 aborted by the user.
 */
#include <jni.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/audio_fifo.h>

#define FAIL(code) do { ret = (code); goto cleanup; } while (0)

typedef struct {
	JNIEnv *env;
	jobject obj;
	jmethodID update, is_abort;
	float last;		/* last reported progress */
	AVFormatContext *ic, *oc;
	AVCodecContext *dec, *enc;
	SwrContext *swr;
	AVAudioFifo *fifo;
	AVFrame *in, *rs, *out;	/* decoded, resampled, encoder input */
	AVPacket *pkt, *opkt;
	int64_t pts;		/* next encoder pts, in samples */
} Conv;

static void progress(Conv *c, float p)
{
	p = p < 0 ? 0 : p > 1 ? 1 : p;
	if (p - c->last < 0.001f && p < 1)
		return;		/* don't flood the UI with tiny steps */
	c->last = p;
	(*c->env)->CallVoidMethod(c->env, c->obj, c->update, (jfloat)p);
}

/* Send one frame (NULL flushes) to the encoder and write all packets it returns. */
static int encode(Conv *c, AVFrame *f)
{
	int ret = avcodec_send_frame(c->enc, f);

	if (ret < 0 && ret != AVERROR_EOF)
		return -13;
	while ((ret = avcodec_receive_packet(c->enc, c->opkt)) >= 0) {
		av_packet_rescale_ts(c->opkt, c->enc->time_base, c->oc->streams[0]->time_base);
		c->opkt->stream_index = 0;
		if (av_interleaved_write_frame(c->oc, c->opkt) < 0)
			return -12;
	}
	return ret == AVERROR(EAGAIN) || ret == AVERROR_EOF ? 0 : -13;
}

/* Encode whole frames from the fifo; on flush also the short rest. */
static int drain(Conv *c, int flush)
{
	int n, ret;

	while ((n = av_audio_fifo_size(c->fifo)) >= c->enc->frame_size || (flush && n > 0)) {
		c->out->nb_samples = FFMIN(n, c->enc->frame_size);
		c->out->format = c->enc->sample_fmt;
		c->out->sample_rate = c->enc->sample_rate;
		av_channel_layout_copy(&c->out->ch_layout, &c->enc->ch_layout);
		if (av_frame_get_buffer(c->out, 0) < 0)
			return -11;
		av_audio_fifo_read(c->fifo, (void **)c->out->data, c->out->nb_samples);
		c->out->pts = c->pts;
		c->pts += c->out->nb_samples;
		ret = encode(c, c->out);
		av_frame_unref(c->out);
		if (ret)
			return ret;
	}
	return 0;
}

/* Resample a decoded frame (NULL flushes) into the fifo. The resampler
 * configures itself from the first frame and again if the input changes. */
static int resample(Conv *c, AVFrame *in)
{
	int ret;

	c->rs->format = c->enc->sample_fmt;
	c->rs->sample_rate = c->enc->sample_rate;
	av_channel_layout_copy(&c->rs->ch_layout, &c->enc->ch_layout);
	ret = swr_convert_frame(c->swr, c->rs, in);
	if (ret == AVERROR_INPUT_CHANGED) {
		swr_close(c->swr);
		ret = swr_convert_frame(c->swr, c->rs, in);
	}
	if (ret < 0)
		ret = -13;
	else if (av_audio_fifo_write(c->fifo, (void **)c->rs->extended_data,
				     c->rs->nb_samples) < c->rs->nb_samples)
		ret = -11;
	av_frame_unref(c->rs);
	return ret < 0 ? ret : drain(c, 0);
}

/* Decode one packet (NULL flushes); undecodable data is skipped. */
static int decode(Conv *c, AVPacket *pkt)
{
	int ret = 0;

	if (avcodec_send_packet(c->dec, pkt) < 0)
		return 0;
	while (!ret && avcodec_receive_frame(c->dec, c->in) >= 0) {
		ret = resample(c, c->in);
		av_frame_unref(c->in);
	}
	return ret;
}

JNIEXPORT jint JNICALL
Java_com_torvovia_videotomp3_ConverterBackendNative_convert(JNIEnv *env, jobject obj,
		jstring jvideo, jstring jmp3, jint bitrate)
{
	Conv c = { .env = env, .obj = obj, .last = -1 };
	jclass cls = (*env)->GetObjectClass(env, obj);
	const char *video = (*env)->GetStringUTFChars(env, jvideo, NULL);
	const char *mp3 = video ? (*env)->GetStringUTFChars(env, jmp3, NULL) : NULL;
	const AVCodec *dcodec, *ecodec;
	const int *r;
	AVStream *ist, *ost;
	int ret = 0, idx, hdr = 0, rate;

	if (!mp3)
		FAIL(-11);
	c.update = (*env)->GetMethodID(env, cls, "UpdateProgress", "(F)V");
	c.is_abort = (*env)->GetMethodID(env, cls, "isAbort", "()I");
	if (!c.update || !c.is_abort)
		FAIL(-11);

	/* input and decoder */
	if (avformat_open_input(&c.ic, video, NULL, NULL) < 0)
		FAIL(-1);
	if (avformat_find_stream_info(c.ic, NULL) < 0)
		FAIL(-2);
	idx = av_find_best_stream(c.ic, AVMEDIA_TYPE_AUDIO, -1, -1, &dcodec, 0);
	if (idx < 0)
		FAIL(idx == AVERROR_DECODER_NOT_FOUND ? -8 : -9);
	ist = c.ic->streams[idx];
	for (unsigned i = 0; i < c.ic->nb_streams; i++)
		if (i != (unsigned)idx)
			c.ic->streams[i]->discard = AVDISCARD_ALL;
	if (!(c.dec = avcodec_alloc_context3(dcodec)))
		FAIL(-11);
	if (avcodec_parameters_to_context(c.dec, ist->codecpar) < 0)
		FAIL(-3);
	c.dec->pkt_timebase = ist->time_base;
	if (avcodec_open2(c.dec, dcodec, NULL) < 0)
		FAIL(-3);

	/* output file and MP3 encoder */
	if (!(ecodec = avcodec_find_encoder(AV_CODEC_ID_MP3)))
		FAIL(-10);
	if (avformat_alloc_output_context2(&c.oc, NULL, "mp3", mp3) < 0)
		FAIL(-4);
	if (!(ost = avformat_new_stream(c.oc, NULL)))
		FAIL(-6);
	if (!(c.enc = avcodec_alloc_context3(ecodec)))
		FAIL(-11);
	/* keep the source rate if the encoder supports it, else 44100 */
	rate = ecodec->supported_samplerates ? 44100 : c.dec->sample_rate;
	for (r = ecodec->supported_samplerates; r && *r; r++)
		if (*r == c.dec->sample_rate)
			rate = *r;
	c.enc->sample_rate = rate;
	c.enc->time_base = (AVRational){ 1, rate };
	c.enc->sample_fmt = ecodec->sample_fmts ? ecodec->sample_fmts[0] : AV_SAMPLE_FMT_S16P;
	av_channel_layout_default(&c.enc->ch_layout, c.dec->ch_layout.nb_channels == 1 ? 1 : 2);
	/* bitrate 0 means "copy" the source bit rate */
	c.enc->bit_rate = bitrate > 0 ? bitrate * 1000LL :
			  ist->codecpar->bit_rate > 0 ? ist->codecpar->bit_rate : 128000;
	if (c.oc->oformat->flags & AVFMT_GLOBALHEADER)
		c.enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if (avcodec_open2(c.enc, ecodec, NULL) < 0)
		FAIL(-5);
	ost->time_base = c.enc->time_base;
	if (avcodec_parameters_from_context(ost->codecpar, c.enc) < 0)
		FAIL(-6);
	if (avio_open(&c.oc->pb, mp3, AVIO_FLAG_WRITE) < 0)
		FAIL(-7);

	/* working buffers */
	c.in = av_frame_alloc();
	c.rs = av_frame_alloc();
	c.out = av_frame_alloc();
	c.pkt = av_packet_alloc();
	c.opkt = av_packet_alloc();
	c.swr = swr_alloc();
	c.fifo = av_audio_fifo_alloc(c.enc->sample_fmt, c.enc->ch_layout.nb_channels,
				     c.enc->frame_size);
	if (!c.in || !c.rs || !c.out || !c.pkt || !c.opkt || !c.swr || !c.fifo)
		FAIL(-11);
	if (avformat_write_header(c.oc, NULL) < 0)
		FAIL(-12);
	hdr = 1;

	/* main loop: one input packet at a time */
	while (!ret && av_read_frame(c.ic, c.pkt) >= 0) {
		if (c.pkt->stream_index == idx) {
			int64_t ts = c.pkt->pts != AV_NOPTS_VALUE ? c.pkt->pts : c.pkt->dts;

			ret = decode(&c, c.pkt);
			if (ts != AV_NOPTS_VALUE && c.ic->duration > 0) {
				ts = av_rescale_q(ts, ist->time_base, AV_TIME_BASE_Q);
				if (c.ic->start_time != AV_NOPTS_VALUE)
					ts -= c.ic->start_time;
				progress(&c, (float)ts / c.ic->duration);
			}
			/* a Java exception from the callbacks counts as abort, too */
			if (!ret && ((*env)->ExceptionCheck(env) ||
				     (*env)->CallIntMethod(env, obj, c.is_abort) == 1))
				ret = -14;
		}
		av_packet_unref(c.pkt);
	}

	/* flush decoder, resampler, fifo and encoder */
	if (!ret)
		ret = decode(&c, NULL);
	if (!ret && swr_is_initialized(c.swr))
		ret = resample(&c, NULL);
	if (!ret)
		ret = drain(&c, 1);
	if (!ret)
		ret = encode(&c, NULL);

cleanup:
	if (hdr && av_write_trailer(c.oc) < 0 && !ret)
		ret = -12;
	if (!ret)
		progress(&c, 1);
	av_frame_free(&c.in);
	av_frame_free(&c.rs);
	av_frame_free(&c.out);
	av_packet_free(&c.pkt);
	av_packet_free(&c.opkt);
	swr_free(&c.swr);
	av_audio_fifo_free(c.fifo);
	avcodec_free_context(&c.dec);
	avcodec_free_context(&c.enc);
	if (c.oc) {
		avio_closep(&c.oc->pb);
		avformat_free_context(c.oc);
	}
	avformat_close_input(&c.ic);
	(*env)->DeleteLocalRef(env, cls);
	if (video)
		(*env)->ReleaseStringUTFChars(env, jvideo, video);
	if (mp3)
		(*env)->ReleaseStringUTFChars(env, jmp3, mp3);
	return ret;
}
