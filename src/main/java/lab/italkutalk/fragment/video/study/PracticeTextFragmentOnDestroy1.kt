package lab.italkutalk.fragment.video.study
